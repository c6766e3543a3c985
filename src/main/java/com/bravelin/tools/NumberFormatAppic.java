/*
 * Creates default-locale number and currency formats whose negative values read with a leading
 * minus sign. Each call returns a new DecimalFormat, so callers may change it freely.
 */
package com.bravelin.tools;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;

public class NumberFormatAppic {

    public static NumberFormat getNumberInstance() {
        final DecimalFormat n = (DecimalFormat) NumberFormat.getNumberInstance();
        n.setNegativePrefix("-");
        n.setNegativeSuffix("");
        return n;
    }

    /**
     * Fixes the fraction digits at exactly decimals. With 2, 1234.5 formats as 1,234.50 in a US
     * locale; with 0, the decimal separator is hidden.
     */
    public static NumberFormat getNumberInstance(int decimals) {
        final DecimalFormat n = (DecimalFormat) NumberFormat.getNumberInstance();
        n.setNegativePrefix("-");
        n.setNegativeSuffix("");
        n.setDecimalSeparatorAlwaysShown(decimals > 0);
        n.setMaximumFractionDigits(decimals);
        n.setMinimumFractionDigits(decimals);
        return n;
    }

    public static NumberFormat getCurrencyInstance(Currency currency) {
        final DecimalFormat cc = (DecimalFormat) NumberFormat.getCurrencyInstance();
        cc.setCurrency(currency);
        // Accounting-style negatives are rewritten: the opening bracket in the prefix becomes a
        // minus and the closing bracket in the suffix is removed.
        String s = cc.getNegativePrefix();
        if (!TextUtils.isEmpty(s)) {
            s = s.replace("(", "-");
            cc.setNegativePrefix(s);
        }
        s = cc.getNegativeSuffix();
        if (!TextUtils.isEmpty(s)) {
            s = s.replace(")", "");
            cc.setNegativeSuffix(s);
        }
        return cc;
    }
}
