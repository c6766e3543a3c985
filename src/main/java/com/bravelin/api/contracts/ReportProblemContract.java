/*
 * Describes a data problem report: a type from the constants below plus free text.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class ReportProblemContract implements Serializable {
    /**
     * The published types name the place where the correct data can be seen.
     */
    public static final String TYPE_INCORRECT = "incorrect";
    public static final String TYPE_FACEBOOK = "published_fb";
    public static final String TYPE_INSTAGRAM = "published_ig";
    public static final String TYPE_TIKTOK = "published_tiktok";
    public static final String TYPE_WEBSITE = "published_website";

    public String type;
    public String text;
}
