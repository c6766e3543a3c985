/*
 * Declares sponsor getters and a static helper that decides whether an object carries sponsor
 * content.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

public interface HasSponsor {
    public String getSponsorDescription();
    public String getSponsorBanner();
    public String getSponsorName();
    public String getSponsorButtonText();
    public String getSponsorButtonUrl();

    class HasSponsorLogic {
        /**
         * Only the banner, description and button URL count, so a name or button text alone does
         * not; a null object gives false.
         */
        public static boolean hasSponsor(final HasSponsor the) {
            return the != null && (!TextUtils.isEmpty(the.getSponsorBanner()) ||
                    !TextUtils.isEmpty(the.getSponsorDescription()) ||
                    !TextUtils.isEmpty(the.getSponsorButtonUrl()));
        }
    }
}
