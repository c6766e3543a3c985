/*
 * Represents an install reason with a display name and a label, plus helpers for the special label
 * other.
 */
package com.bravelin.api.data;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.R;

import java.io.Serializable;

public class InstallReason implements Serializable {
    public static final String LABEL_OTHER = "other";
    public String name;
    public String label;

    /**
     * The label is always set to other. The name is read from a string resource only when a
     * context is given; otherwise it stays null.
     */
    public static InstallReason buildOther(Context context) {
        final InstallReason res = new InstallReason();
        res.label = LABEL_OTHER;
        if (context == null)
            return res;
        res.name = context.getString(R.string.other_upper);
        return res;
    }

    public static boolean isLabelOther(String label) {
        return TextUtils.equals(label, LABEL_OTHER);
    }

    public boolean isLabel(String label) {
        return TextUtils.equals(this.label, label);
    }

    public boolean isLabelOther() {
        return isLabel(LABEL_OTHER);
    }
}
