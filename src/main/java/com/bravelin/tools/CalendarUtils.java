/*
 * Holds two fixed Calendar bounds, set once in the static block: MAX at the largest millisecond
 * value a Date can hold, and MIN at the Unix epoch.
 */
package com.bravelin.tools;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarUtils {

    public final static Calendar MAX = new GregorianCalendar();

    public final static Calendar MIN = new GregorianCalendar();

    static {
        MAX.setTime(new Date(Long.MAX_VALUE));
        MIN.setTime(new Date(0));
    }
}
