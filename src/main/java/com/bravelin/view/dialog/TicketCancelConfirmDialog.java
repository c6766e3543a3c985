/*
 * Confirmation dialog for cancelling a won prize. Title and description are chosen by prize kind,
 * checked in order: guest list, bar deal, other, otherwise ticket. A null prize gets the ticket
 * texts.
 */
package com.bravelin.view.dialog;

import android.app.Activity;

import com.bravelin.R;
import com.bravelin.api.data.Prize;

public class TicketCancelConfirmDialog extends ConfirmDialog {

    public TicketCancelConfirmDialog(Activity activity, Prize prize, boolean echeck) {
        // echeck matters only in the guest-list branch, where it selects desc_2. For example, a
        // bar-deal prize with echeck true still gets the bar-deal title and description.
        super(activity,
                activity.getString((prize != null && prize.isGuestList()) ? R.string.win_game_prize_dialog_cancel_guest_list_title : (prize != null && prize.isBarDeal())  ? R.string.win_game_prize_dialog_cancel_bar_deal_title : (prize != null && prize.isOther()) ? R.string.win_game_prize_dialog_cancel_other_title : R.string.win_game_prize_dialog_cancel_ticket_title),
                activity.getString((prize != null && prize.isGuestList()) ? (echeck ? R.string.win_game_prize_dialog_cancel_guest_list_desc_2 : R.string.win_game_prize_dialog_cancel_guest_list_desc) : (prize != null && prize.isBarDeal())  ? R.string.win_game_prize_dialog_cancel_bar_deal_desc : (prize != null && prize.isOther()) ? R.string.win_game_prize_dialog_cancel_other_desc : R.string.win_game_prize_dialog_cancel_ticket_desc)
        );
    }

}
