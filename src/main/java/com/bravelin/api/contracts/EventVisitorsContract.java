/*
 * Search filter for an event's visitor list: whether only meetups are shown, gender, visiting
 * intention and an age range, each held in a nullable field. getDefault builds the unfiltered
 * baseline and isDefault tests the current values against it. The isGender and isVisitingIntention
 * helpers compare the string fields with the constants below. buildSearchSummary turns the current
 * filter into a styled label and value summary for display.
 */
package com.bravelin.api.contracts;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.bravelin.R;
import com.bravelin.tools.ui.SpannableLabelValueList;
import com.bravelin.view.activity.BaseActivity;

import java.io.Serializable;

public class EventVisitorsContract extends BaseContract implements Serializable {

    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";
    public static final String GENDER_BOTH = "both";
    public static final String GENDER_DEFAULT = GENDER_BOTH;

    public static final String VISITING_INTENTION_ATTENDING = "attending";
    public static final String VISITING_INTENTION_INTERESTED = "interested";
    public static final String VISITING_INTENTION_BOTH = "both";
    public static final String VISITING_INTENTION_DEFAULT = VISITING_INTENTION_BOTH;

    /**
     * These two bounds mean "no age limit". buildSearchSummary shows BaseActivity's display bounds
     * in their place instead of printing them.
     */
    public static final int AGE_MIN_DEFAULT = 13;
    public static final int AGE_MAX_DEFAULT = 100;


    public Boolean meetups_only;
    public String gender;
    public String visiting_intention;
    public Integer age_min;
    public Integer age_max;


    public EventVisitorsContract() {
        ;
    }

    public static EventVisitorsContract getDefault(boolean all) {
        EventVisitorsContract result = new EventVisitorsContract();
        // meetups_only is the inverse of all, so getDefault(true) gives false and
        // getDefault(false) gives true.
        result.meetups_only = !all;
        result.gender = GENDER_DEFAULT;
        result.visiting_intention = VISITING_INTENTION_DEFAULT;
        result.age_min = AGE_MIN_DEFAULT;
        result.age_max = AGE_MAX_DEFAULT;
        return result;
    }

    /**
     * Only gender, intention and the two age bounds are compared. meetups_only is ignored, so both
     * getDefault(true) and getDefault(false) report true.
     */
    public boolean isDefault() {
        return isGenderBoth() &&
                isVisitingIntentionBoth() &&
                age_min == AGE_MIN_DEFAULT &&
                age_max == AGE_MAX_DEFAULT;
    }

    public boolean isGender(String value) {
        // TextUtils.equals is null-safe, so a null gender matches only a null value.
        return TextUtils.equals(gender, value);
    }

    public boolean isGenderBoth() {
        return isGender(GENDER_BOTH);
    }

    public boolean isGenderMale() {
        return isGender(GENDER_MALE);
    }

    public boolean isGenderFemale() {
        return isGender(GENDER_FEMALE);
    }

    public boolean isVisitingIntention(String value) {
        return TextUtils.equals(visiting_intention, value);
    }

    public boolean isVisitingIntentionBoth() {
        return isVisitingIntention(VISITING_INTENTION_BOTH);
    }

    public boolean isVisitingIntentionAttending() {
        return isVisitingIntention(VISITING_INTENTION_ATTENDING);
    }

    public boolean isVisitingIntentionInterested() {
        return isVisitingIntention(VISITING_INTENTION_INTERESTED);
    }

    /**
     * Returns null without a context. When an age field holds its default, the BaseActivity
     * display bound is printed in its place. A custom 18 to 30 range prints as "18-30".
     */
    public Spannable buildSearchSummary(Context context, String venue) {
        if (context == null)
            return null;
        SpannableLabelValueList result = new SpannableLabelValueList(1, ContextCompat.getColor(context, R.color.venue_teal), venue);
        result.appendLabelValue(context.getString(R.string.search_prompt_age_label), String.format("%d-%d",
                (age_min == AGE_MIN_DEFAULT) ? BaseActivity.AGE_MIN_VALUE : age_min,
                (age_max == AGE_MAX_DEFAULT) ? BaseActivity.AGE_MAX_VALUE : age_max));
        // Any gender other than both or female, including null, falls through to the male plural
        // label.
        result.appendLabelValue(context.getString(R.string.search_prompt_gender_label), context.getString(
                isGenderBoth() ? R.string.gender_both :
                        (isGenderFemale() ? R.string.gender_female_plural : R.string.gender_male_plural)
        ).toUpperCase());
        // The both case reuses the gender_both string. Any intention other than both or attending,
        // including null, shows as interested.
        result.appendLabelValue(context.getString(R.string.search_prompt_status_label), context.getString(
                isVisitingIntentionBoth() ? R.string.gender_both :
                        (isVisitingIntentionAttending() ? R.string.attending : R.string.interested)
        ).toUpperCase());
        return result;
    }

}
