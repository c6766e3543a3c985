/*
 * Won ticket with an id and an ownership state, plus a comparator that orders a session's tickets
 * for sharing. Ownership checks compare ticket_ownership against fixed strings.
 */
package com.bravelin.api.data.win.v2;

import android.text.TextUtils;

import com.bravelin.api.data.HasId;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.util.Comparator;

public class WinGameV2Ticket implements HasId, Serializable {
    public Integer id;
    public String ticket_ownership;

    public boolean isTicketOwnership(String ownership) {
        return TextUtils.equals(ownership, ticket_ownership);
    }

    public boolean isTicketOwnershipSharable() {
        return isTicketOwnership("awaiting_share");
    }

    public boolean isTicketOwnershipOwnedOrPaymentRequired() {
        return isTicketOwnership("owner")
                || isTicketOwnership("payment_required");
    }

    @Override
    public int getId() {
        // A missing id reads as 0.
        return null == id ? 0 : id;
    }

    /**
     * Orders first by the owned-or-payment-required flag, then by the sharable flag, each through
     * a negated Tools.compare, and only on a tie by id through Tools.compare without negation. A
     * null ticket has neither flag and the id Integer.MAX_VALUE, so it sorts as an unflagged
     * ticket with the largest id.
     */
    public static class OrderTicketsForSharingComparator implements Comparator<WinGameV2Ticket> {

        @Override
        public int compare(WinGameV2Ticket ticket1, WinGameV2Ticket ticket2) {
            int ordered;

            boolean owner1 = null != ticket1 && ticket1.isTicketOwnershipOwnedOrPaymentRequired();
            boolean owner2 = null != ticket2 && ticket2.isTicketOwnershipOwnedOrPaymentRequired();

            ordered = -Tools.compare(owner1, owner2);

            if (0 == ordered) {
                boolean sharable1 = null != ticket1 && ticket1.isTicketOwnershipSharable();
                boolean sharable2 = null != ticket2 && ticket2.isTicketOwnershipSharable();

                ordered = -Tools.compare(sharable1, sharable2);
            }

            if (0 == ordered) {
                int id1 = null == ticket1 ? Integer.MAX_VALUE : ticket1.getId();
                int id2 = null == ticket2 ? Integer.MAX_VALUE : ticket2.getId();

                ordered = Tools.compare(id1, id2);
            }

            return ordered;
        }
    }
}
