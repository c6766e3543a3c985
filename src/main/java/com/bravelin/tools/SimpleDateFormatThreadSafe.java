/*
 * Subclasses SimpleDateFormat so that formatting, parsing and the time-zone and leniency setters
 * hold the instance's lock, letting threads share one formatter.
 */
package com.bravelin.tools;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A SimpleDateFormat that can be shared between threads: formatting, parsing and the calls that
 * change its state take turns on the instance.
 */
public class SimpleDateFormatThreadSafe extends SimpleDateFormat {

    public SimpleDateFormatThreadSafe(String pattern) {
        super(pattern);
    }

    public SimpleDateFormatThreadSafe(String pattern, Locale locale) {
        super(pattern, locale);
    }

    @Override
    public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
        // DateFormat.format(Date) and format(Object, ...) funnel into this method, so they are
        // covered too.
        return super.format(date, toAppendTo, pos);
    }

    @Override
    public synchronized Date parse(String text, ParsePosition pos) {
        // DateFormat.parse(String) calls this method, so it is covered as well.
        return super.parse(text, pos);
    }

    @Override
    public synchronized void setTimeZone(TimeZone zone) {
        super.setTimeZone(zone);
    }

    @Override
    public synchronized void setLenient(boolean lenient) {
        super.setLenient(lenient);
    }
}
