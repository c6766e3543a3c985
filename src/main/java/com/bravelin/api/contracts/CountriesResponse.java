/*
 * Country list reply. getByCode scans in order, skips null or code-less entries, compares codes
 * ignoring case and returns the first match, or null if none matches.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.data.Country;

public class CountriesResponse extends BaseResponseArray<Country> {
    public Country getByCode(String code) {
        Country country;
        int count = size();

        for (int i = 0; i < count; i++) {
            country = get(i);

            if (country == null) continue;
            if (TextUtils.isEmpty(country.code)) continue;

            if (country.code.equalsIgnoreCase(code)) return country;
        }

        return null;
    }
}
