/*
 * An EditText that keeps its content formatted as an amount with two fraction digits. On each text
 * change the watcher strips separators and whitespace, reads the remaining digits as minor units,
 * and divides by 100. It then writes the formatted number back with the cursor at the end. The
 * field current holds the last formatted string, so text that already matches it is left alone.
 * setCurrency stores a Currency and reformats the text that is already there.
 */
package com.bravelin.view.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.bravelin.tools.NumberFormatAppic;
import com.bravelin.tools.ViewHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;

import timber.log.Timber;

public class CurrencyEditText extends AppCompatEditText {
    private String current;
    private Currency currency;

    private TextWatcher textWatcher;

    public CurrencyEditText(final Context context) {
        super(context);
        init();
    }

    public CurrencyEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurrencyEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private NumberFormat getNumberFormat() {
        final NumberFormat numberFormat = NumberFormat.getCurrencyInstance();

        if (numberFormat instanceof DecimalFormat) {
            final DecimalFormat df = (DecimalFormat) numberFormat;

            final DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
            symbols.setCurrencySymbol("");

            df.setDecimalFormatSymbols(symbols);

            if (!TextUtils.isEmpty(df.getNegativePrefix()))
                df.setNegativePrefix("" + symbols.getMinusSign());

            final String negativeSuffix = df.getNegativeSuffix();
            if (!TextUtils.isEmpty(negativeSuffix))
                df.setNegativeSuffix(negativeSuffix.replace(")", "").trim());
        }

        return numberFormat;
    }

    public void init() {
        textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                invalidateText(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        addTextChangedListener(textWatcher);
    }

    private void invalidateText(CharSequence s) {
        // Text equal to the last formatted value needs no work, which stops the reformatting from
        // looping.
        if (!TextUtils.equals(s, current)) {
            // detach the watcher so reformatting the text does not trigger it again
            if (textWatcher != null)
                removeTextChangedListener(textWatcher);

            // For example, typing 5 after "12.34" (in a locale using '.' and ',') gives "12.345".
            // That sanitizes to "12345", which gives the value 123.45, and this is then formatted
            // back into the field.
            current = NumberFormatAppic.getNumberInstance(getCurrencyFractionalDigits()).format(getCleanDoubleValue());

            ViewHelper.set(CurrencyEditText.this, current);
            // Keeps the cursor at the end, so the next typed digit becomes the lowest minor unit.
            setSelection(current.length());

            if (textWatcher != null)
                addTextChangedListener(textWatcher);
        }

    }

    public void setCurrency(String iso4217CurrencyCode) {
        try {
            // Currency.getInstance throws for a null or unknown code; the currency is then cleared
            // instead of failing the caller.
            currency = Currency.getInstance(iso4217CurrencyCode);
        } catch (Throwable throwable) {
            currency = null;
        }

        invalidateText(getText());
    }

    private String sanitizeInput(CharSequence s) {
        if (TextUtils.isEmpty(s)) return "";

        String decimal = "" + DecimalFormatSymbols.getInstance().getDecimalSeparator();
        String group = "" + DecimalFormatSymbols.getInstance().getGroupingSeparator();

        // Removes the locale's decimal and grouping separators with one character class, so in a
        // locale using '.' and ',' the text "1,234.56" becomes "123456".
        s = s.toString().replaceAll("[" + decimal.trim() + group.trim() + "]", "");

        return s.toString().replaceAll("\\s+", "").trim();
    }

    public double getCleanDoubleValue() {
        String cleanString = sanitizeInput(getText());

        int places = getCurrencyFractionalDigits();
        double fp = 0;

        try {
            // Empty or non-numeric text makes parseDouble throw; the error is logged and 0 is
            // returned.
            fp = Double.parseDouble(cleanString);
            // The digits count minor units, so "123456" / 10^2 = 1234.56.
            fp /= Math.pow(10, places);
        } catch (Throwable throwable) {
            Timber.e(throwable);
        }

        return fp;
    }

    /**
     * Fixed at two; parsing and formatting both use it, so the scale of the two always matches.
     */
    private int getCurrencyFractionalDigits() {
        return 2;
    }
}
