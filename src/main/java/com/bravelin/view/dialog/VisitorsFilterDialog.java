/*
 * Bottom-sheet filter for event visitors, with an age range slider, three mutually exclusive
 * gender options and two visiting-intention toggles of which at least one stays on. When onCreate
 * runs, setSelection copies the passed-in EventVisitorsContract into the views. Taps change only
 * the views, and getSelection reads the views back into that same contract object. An option's
 * on/off state is kept only in its text colour, which isSelected compares with selectedColor, so
 * every branch that changes a state sets the colour and the background together.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.contracts.EventVisitorsContract;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.widget.RangeSeekBar;

import java.util.Locale;

public class VisitorsFilterDialog
        extends BottomDragGenericDialog
        implements View.OnClickListener {

    /**
     * Pixel size of one dp, used to scale the slider's label offset and text size.
     */
    private final int dp1;
    /**
     * Format string for the slider labels, filled with one integer age.
     */
    private final String ageFormat;

    /**
     * Object supplied by the caller; getSelection writes into it and returns it, so the caller's
     * instance is the one that changes.
     */
    private EventVisitorsContract selection;

    private UITheme mUI;
    /**
     * Text colour that marks an option as selected. isSelected depends on it, so it must not
     * change while the views hold colours set from an earlier value.
     */
    private int selectedColor;
    /**
     * Text colour of unselected options, also used for the slider labels.
     */
    private int unselectedColor;

    private ViewGroup mAgeContainer;
    private RangeSeekBar<Integer> mAgeSeekBar;
    private TextView mGenderBoth;
    private TextView mGenderMale;
    private TextView mGenderFemale;
    private TextView mVisitingIntentionInterested;
    private TextView mVisitingIntentionAttending;

    public VisitorsFilterDialog(Activity activity,
                                EventVisitorsContract selection) {

        super(R.layout.dialog_event_visitors_filter,
                activity,
                R.string.dialog_event_visitors_filter_title,
                R.string.empty,
                R.string.action_filter,
                R.string.empty,
                R.color.text_light,
                null);

        this.selection = selection;

        dp1 = Tools.dpToPx(1);

        // This text_light value does not last: setUI below replaces selectedColor with the theme's
        // primary text colour.
        selectedColor = ContextCompat.getColor(activity, R.color.text_light);
        unselectedColor = ContextCompat.getColor(activity, R.color.gray_22);

        ageFormat = activity.getString(R.string.age_format);

        // Passing null builds the default theme for the app context's dark-mode state. It must run
        // here, before onCreate, because buildAgeSeekBar and setSelection both read mUI.
        setUI(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        mAgeContainer = root.findViewById(R.id.age_container);
        // The slider is created in code and appended to age_container rather than inflated from
        // the layout.
        mAgeSeekBar = buildAgeSeekBar();
        mAgeContainer.addView(mAgeSeekBar);

        // Turns off clipping between the slider and R.id.content, since the slider's labels are
        // drawn above the bar.
        ViewHelper.disableClip(mAgeSeekBar, R.id.content);

        mGenderBoth = root.findViewById(R.id.gender_both);
        mGenderMale = root.findViewById(R.id.gender_male);
        mGenderFemale = root.findViewById(R.id.gender_female);
        mVisitingIntentionInterested = root.findViewById(R.id.visiting_intention_interested);
        mVisitingIntentionAttending = root.findViewById(R.id.visiting_intention_attending);

        // The confirm button takes the theme's primary colour as its tint.
        ViewHelper.setBackgroundTintInt(findViewById(R.id.ok_button), mUI.getPrimaryColor());

        // This dialog is the single listener for all five option views, and onClick dispatches on
        // the view id.
        ViewHelper.setClickListener(this,
                this.mGenderBoth,
                this.mGenderMale,
                this.mGenderFemale,
                this.mVisitingIntentionAttending,
                this.mVisitingIntentionInterested);

        FontHelper.setTypefaceMedium(mGenderBoth);
        FontHelper.setTypefaceMedium(mGenderMale);
        FontHelper.setTypefaceMedium(mGenderFemale);
        FontHelper.setTypefaceMedium(mVisitingIntentionInterested);
        FontHelper.setTypefaceMedium(mVisitingIntentionAttending);

        // Every view must be found before this call, because setSelection dereferences each of
        // them.
        setSelection();
    }

    /**
     * Builds a full-width slider that spans BaseActivity.AGE_MIN_VALUE to AGE_MAX_VALUE and shows
     * value labels above its thumbs.
     */
    private RangeSeekBar<Integer> buildAgeSeekBar() {

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        final RangeSeekBar<Integer> seekBar = new RangeSeekBar<>(
                BaseActivity.AGE_MIN_VALUE,
                BaseActivity.AGE_MAX_VALUE, this.getContext());
        seekBar.setLayoutParams(params);

        seekBar.setNotifyWhileDragging(false);
        // Both offsets are pixels derived from dp. Where dpToPx(1) returns 3, the labels move 60
        // px up and are 24 px high.
        seekBar.setTextOffsetY( -( dp1 * 20));
        seekBar.setDefaultColor(mUI.getPrimaryColor());
        // Labels use the unselected grey rather than a theme colour.
        seekBar.getTextPaint().setColor(unselectedColor);
        seekBar.getTextPaint().setTextSize(dp1 * 8);
        seekBar.setTextFormatter(new RangeSeekBar.ProgressTextFormatter<Integer>() {

            @Override
            public String format(Integer value) {
                // A null value gets an empty label instead of reaching String.format.
                if (value == null) {
                    return "";
                }
                // Locale.US keeps the digits ASCII whatever the device locale is.
                return String.format(Locale.US, ageFormat, value);
            }
        });

        return seekBar;
    }

    /**
     * Pushes the stored selection into the views: first the thumb positions, then a text colour
     * and background for each option, chosen by the contract's predicates. Each option is then
     * tinted with the theme's primary colour.
     */
    private void setSelection() {
        // Stored bounds of AGE_MIN_DEFAULT and AGE_MAX_DEFAULT are placed at the slider's ends, and getSelection maps the
        // ends back. An age_min of AGE_MIN_DEFAULT therefore always puts the left thumb at AGE_MIN_VALUE.
        mAgeSeekBar.setSelectedMinValue(selection.age_min == EventVisitorsContract.AGE_MIN_DEFAULT? BaseActivity.AGE_MIN_VALUE : selection.age_min);
        mAgeSeekBar.setSelectedMaxValue(selection.age_max == EventVisitorsContract.AGE_MAX_DEFAULT? BaseActivity.AGE_MAX_VALUE : selection.age_max);

        mGenderMale.setTextColor(selection.isGenderMale()? selectedColor : unselectedColor);
        mGenderMale.setBackgroundResource(selection.isGenderMale()? R.drawable.bg_appic_22dp_top_right : R.drawable.bg_appic_22dp_top_right_outline);
        ViewHelper.setBackgroundTintInt(mGenderMale, mUI.getPrimaryColor());

        mGenderFemale.setTextColor(selection.isGenderFemale()? selectedColor : unselectedColor);
        mGenderFemale.setBackgroundResource(selection.isGenderFemale()? R.drawable.bg_appic_22dp_bottom_left : R.drawable.bg_appic_22dp_bottom_left_outline);
        ViewHelper.setBackgroundTintInt(mGenderFemale, mUI.getPrimaryColor());

        mGenderBoth.setTextColor(selection.isGenderBoth()? selectedColor : unselectedColor);
        mGenderBoth.setBackgroundResource(selection.isGenderBoth()? R.drawable.bg_appic_22dp : R.drawable.bg_appic_22dp_outline);
        ViewHelper.setBackgroundTintInt(mGenderBoth, mUI.getPrimaryColor());

        // Interested is drawn selected when the contract says interested or both, and Attending
        // mirrors this below. A value that matches none of the three predicates leaves both
        // toggles unselected.
        mVisitingIntentionInterested.setBackgroundResource(
                selection.isVisitingIntentionBoth() || selection.isVisitingIntentionInterested()?
                        R.drawable.bg_appic_22dp : R.drawable.bg_appic_22dp_outline);
        mVisitingIntentionInterested.setTextColor(
                selection.isVisitingIntentionBoth() || selection.isVisitingIntentionInterested()?
                        selectedColor : unselectedColor);
        ViewHelper.setBackgroundTintInt(mVisitingIntentionInterested, mUI.getPrimaryColor());

        mVisitingIntentionAttending.setBackgroundResource(
                selection.isVisitingIntentionBoth() || selection.isVisitingIntentionAttending()?
                        R.drawable.bg_appic_22dp : R.drawable.bg_appic_22dp_outline);
        mVisitingIntentionAttending.setTextColor(
                selection.isVisitingIntentionBoth() || selection.isVisitingIntentionAttending()?
                        selectedColor : unselectedColor);
        ViewHelper.setBackgroundTintInt(mVisitingIntentionAttending, mUI.getPrimaryColor());
    }

    /**
     * Reads the views back into selection and returns it. Gender is tested male first, then
     * female, and anything else becomes "both". Intention is "both" when both toggles are on,
     * "interested" when only interested is on, and "attending" in every other case, including when
     * neither is on.
     */
    public EventVisitorsContract getSelection() {

        Integer minRange = mAgeSeekBar.getSelectedMinValue();
        Integer maxRange = mAgeSeekBar.getSelectedMaxValue();

        // Slider ends are written back as AGE_MIN_DEFAULT and AGE_MAX_DEFAULT, the inverse of setSelection. Any value
        // strictly between them passes through unchanged.
        selection.age_min = minRange.equals(BaseActivity.AGE_MIN_VALUE) ? EventVisitorsContract.AGE_MIN_DEFAULT : minRange;
        selection.age_max = maxRange.equals(BaseActivity.AGE_MAX_VALUE) ? EventVisitorsContract.AGE_MAX_DEFAULT : maxRange;

        selection.gender =
                isSelected(mGenderMale)?
                        "male" :
                        (isSelected(mGenderFemale)?
                                "female" :
                                "both");

        selection.visiting_intention =
                isSelected(mVisitingIntentionInterested) && isSelected(mVisitingIntentionAttending)?
                        "both" :
                        (isSelected(mVisitingIntentionInterested)?
                                "interested" :
                                "attending");

        return selection;
    }

    /**
     * Changes only the views; nothing is written to selection until getSelection runs.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Returns early when the dialog has no context, before any view is touched.
        if (getContext() == null) {
            return;
        }

        switch (view.getId()) {

            // Gender options are exclusive: each case gives the tapped one the selected colour and
            // solid background, and gives the other two the outline versions.
            case R.id.gender_both:
                mGenderMale.setTextColor(unselectedColor);
                mGenderMale.setBackgroundResource(R.drawable.bg_appic_22dp_top_right_outline);
                mGenderFemale.setTextColor(unselectedColor);
                mGenderFemale.setBackgroundResource(R.drawable.bg_appic_22dp_bottom_left_outline);
                mGenderBoth.setTextColor(selectedColor);
                mGenderBoth.setBackgroundResource(R.drawable.bg_appic_22dp);
                break;

            case R.id.gender_male:
                mGenderMale.setTextColor(selectedColor);
                mGenderMale.setBackgroundResource(R.drawable.bg_appic_22dp_top_right);
                mGenderFemale.setTextColor(unselectedColor);
                mGenderFemale.setBackgroundResource(R.drawable.bg_appic_22dp_bottom_left_outline);
                mGenderBoth.setTextColor(unselectedColor);
                mGenderBoth.setBackgroundResource(R.drawable.bg_appic_22dp_outline);
                break;

            case R.id.gender_female:
                mGenderMale.setTextColor(unselectedColor);
                mGenderMale.setBackgroundResource(R.drawable.bg_appic_22dp_top_right_outline);
                mGenderFemale.setTextColor(selectedColor);
                mGenderFemale.setBackgroundResource(R.drawable.bg_appic_22dp_bottom_left);
                mGenderBoth.setTextColor(unselectedColor);
                mGenderBoth.setBackgroundResource(R.drawable.bg_appic_22dp_outline);
                break;

            case R.id.visiting_intention_attending:
                // Tapping the only selected toggle turns the other one on before switching this
                // one off, so one toggle always stays on. Example: attending on and interested
                // off, tap attending, and the result is interested on and attending off. With both
                // on, the tap only turns attending off.
                if (isSelected(mVisitingIntentionAttending) && !isSelected(mVisitingIntentionInterested)) {
                    setIntention(mVisitingIntentionInterested, true);
                }
                setIntention(mVisitingIntentionAttending, !isSelected(mVisitingIntentionAttending));
                break;

            case R.id.visiting_intention_interested:
                // Same rule for interested: if it is the only one on, attending is switched on
                // first.
                if (!isSelected(mVisitingIntentionAttending) && isSelected(mVisitingIntentionInterested)) {
                    setIntention(mVisitingIntentionAttending, true);
                }
                setIntention(mVisitingIntentionInterested, !isSelected(mVisitingIntentionInterested));
                break;
        }

        // The switch swaps backgrounds with setBackgroundResource, so the primary-colour tint is
        // applied again to all five views.
        ViewHelper.setBackgroundTintInt(mGenderMale, mUI.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mGenderFemale, mUI.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mGenderBoth, mUI.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mVisitingIntentionAttending, mUI.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mVisitingIntentionInterested, mUI.getPrimaryColor());
    }

    /**
     * Turns a visiting-intention toggle on or off by giving it the solid or outline background and
     * the matching text colour.
     */
    private void setIntention(TextView view, boolean enable) {
        view.setBackgroundResource(enable?
                R.drawable.bg_appic_22dp : R.drawable.bg_appic_22dp_outline);
        view.setTextColor(enable?
                selectedColor : unselectedColor);
    }

    /**
     * True when the view's text colour equals selectedColor; that colour is the only record of an
     * option's state.
     */
    private boolean isSelected(TextView view) {
        return view.getCurrentTextColor() == selectedColor;
    }

    /**
     * Stores the theme, building a default one when UI is null, and takes selectedColor from its
     * primary text colour. Views that are already coloured are not updated here.
     */
    @Override
    public void setUI(UITheme UI) {

        if (UI == null) {
            UI = UITheme.buildDefault(BaseApplication.getAppContext(),
                    ViewHelper.isDarkMode(BaseApplication.getAppContext(), false));
        }
        this.mUI = UI;

        selectedColor = UI.getPrimaryTextColor();
    }
}
