/*
 * Attaches to a message a reference to a user (uid and identity u), a kind k and a date d stored
 * as an ISO UTC string. Kind lists the recognised kinds, and isKindKnown accepts only values in
 * Kind.All.
 */
package com.bravelin.apichat.data;

import com.bravelin.api.APIClient;
import com.bravelin.api.data.HasUuid;
import com.bravelin.apichat.contracts.BaseResponse;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ChatMessageMetadata implements Serializable, HasUuid {
    /**
     * uid = user (UID of user who this metadata is referencing).
     */
    public String uid;
    /**
     * k = kind (value of known chat message metadata types).
     */
    public Integer k;

    public ChatIdentity u;

    public ChatMessageMetadata(String uid) {
        this.uid = uid;
    }

    public ChatMessageMetadata() {
    }

    @Override
    public String getUuid() {
        return this.uid;
    }

    public boolean isKind(Kind kind) {
        return (this.k != null) && (this.k == kind.getValue());
    }

    public boolean isKindKnown() {
        // Unknown (0) is left out of Kind.All, so k equal to 0 or any unlisted value is not known;
        // only 1 is.
        return (this.k != null) && Kind.isKnown(this.k);
    }

    /**
     * d = date (date of the bus ride the metadata refers to).
     */
    public String d;

    private transient Date _date;

    /**
     * Parses d lazily through BaseResponse.getDate with the transient cache; unlike
     * ChatItem.getSentDate, it returns null when no date results.
     */
    public Date getDate() {
        _date = BaseResponse.getDate(this.d, _date);
        return _date;
    }

    public void setDate(Date date) {
        this.d = (date == null)
                ? null
                : APIClient.DateTimeISOUTCFormat.format(date);
    }

    public boolean hasDate() {
        return getDate() != null;
    }

    public enum Kind {
        /**
         * Unknown kind of metadata information.
         */
        Unknown(0),
        /**
         * Metadata about bus ride.
         */
        Bus(1)
        ;

        private final int kindValue;

        /**
         * Filled once in the static block with every kind value except Unknown's.
         */
        public static Set<Integer> All = new HashSet<>();

        static {
            for (Kind mk : Kind.values()) {
                if (mk == Kind.Unknown) continue;
                All.add(mk.getValue());
            }
        }

        Kind(int kind) {
            this.kindValue = kind;
        }

        public int getValue() {
            return this.kindValue;
        }

        public static boolean isKnown(int kind) {
            return All.contains(kind);
        }

    }

}
