/*
 * Bottom sheet that lists account and app settings rows and routes each tap to an app-wide action
 * handler. onCreate binds the rows and turns two phrases of the agreement text into tappable links
 * to the terms and privacy screens. It also fills the version label and registers this dialog as
 * click listener for the rows. Taps go through BaseActivity.onOptionsItemSelected with the tapped
 * view's id, so each row id also serves as an action id; when that call reports the action
 * handled, the owning page fragment is told to expect a page edit. update() rechecks whether the
 * feedback row should show, based on the session's rated flag.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravelin.R;
import com.bravelin.session.Session;
import com.bravelin.stats.clarity.ClarityManager;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.ui.SpanClickable;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.fragment.PageFragment;

import java.lang.ref.WeakReference;

public class SettingsDialog extends BottomDragGenericDialog implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Held weakly so the dialog does not keep a closed fragment alive; stays null when constructed
     * without a fragment, which handleClick checks before calling get().
     */
    private WeakReference<PageFragment> fragment;

    private View nav_account_edit;
    private View nav_socials_edit;
    private View nav_feedback;
    private TextView nav_agreement;
    private TextView nav_version;
    private View nav_privacy;
    private View nav_communication;
    private View nav_logout;
    private View nav_bio;
    private View nav_faq;
    private View nav_preferences_meetup;
    private View nav_preferences_music;
    private View nav_manage_logins;
    private View nav_preferences_notifications;

    private TextView ok;
    private View done;

    public SettingsDialog(Activity activity, PageFragment fragment) {
        super(R.layout.dialog_settings_bottom, activity, R.string.action_settings, R.string.empty, R.string.empty, R.string.cancel, android.R.color.transparent, null);
        if(fragment != null) {
            this.fragment = new WeakReference<>(fragment);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();
        final Activity activity = getActivity();
        // Without an activity no colours or strings can be resolved, so nothing is bound and the
        // closing update() call is skipped too.
        if(activity == null) {
            return;
        }

        nav_faq = root.findViewById(R.id.action_faq);
        nav_communication = root.findViewById(R.id.action_communication);
        nav_preferences_meetup = root.findViewById(R.id.action_preferences_meet_up);
        nav_preferences_music = root.findViewById(R.id.action_preferences_music);
        nav_privacy = root.findViewById(R.id.action_privacy);
        nav_preferences_notifications = root.findViewById(R.id.action_preferences_notifications);
        nav_manage_logins = root.findViewById(R.id.action_manage_logins);
        nav_bio = root.findViewById(R.id.action_bio);
        nav_account_edit = root.findViewById(R.id.action_account_edit);
        nav_socials_edit = root.findViewById(R.id.action_socials_edit);
        nav_feedback = root.findViewById(R.id.action_feedback);
        nav_logout = root.findViewById(R.id.action_logout);
        ok = root.findViewById(R.id.ok_button);
        done = root.findViewById(R.id.done_button);

        // Looked up through the dialog's findViewById rather than through root like the other
        // rows.
        nav_agreement = findViewById(R.id.agreement);
        ViewHelper.setOrHide(nav_agreement, R.string.settings_agreement);
        // Each call attaches a clickable span, coloured text_black, to the given phrase inside the
        // agreement text; tapping it runs the terms or privacy action as if that menu item had
        // been chosen.
        ViewHelper.setTextOccurrences(nav_agreement, new SpanClickable(v -> BaseActivity.onOptionsItemSelected(activity, R.id.action_terms), ContextCompat.getColor(activity, R.color.text_black), true), activity.getString(R.string.agreement_acceptance_terms));
        ViewHelper.setTextOccurrences(nav_agreement, new SpanClickable(v -> BaseActivity.onOptionsItemSelected(activity, R.id.action_privacy_policy), ContextCompat.getColor(activity, R.color.text_black), true), activity.getString(R.string.agreement_acceptance_privacy));

        nav_version = root.findViewById(R.id.version);
        nav_version.setOnLongClickListener(this);
        // The shown text is the Clarity session id and the version name joined with " • ".
        ViewHelper.set(nav_version, Tools.join(" • ", new String[]{null, ClarityManager.instance().getSessionId(), activity.getString(R.string.version_name)}));

        // The ok view is deliberately not registered; it is only passed to onClick
        // programmatically when done is tapped.
        ViewHelper.setClickListener(this, nav_faq, nav_communication, nav_preferences_meetup, nav_preferences_music, nav_privacy, nav_preferences_notifications, nav_manage_logins, nav_bio, nav_account_edit, nav_socials_edit, nav_feedback, done, nav_logout);

        update();
    }

    @Override
    public void onClick(View v) {
        // The base dialog handles every click before the routing below.
        super.onClick(v);

        final Activity activity = getActivity();
        if(activity == null) {
            return;
        }

        switch (v.getId()) {

            case R.id.done_button:
                // Done behaves exactly like ok: onClick is re-entered with the ok view, which
                // falls to the default branch.
                onClick(ok);
                break;

            case R.id.action_feedback:
                // A feedback tap is acted on only when setVisible, given the not-yet-rated flag,
                // returns true; otherwise the tap is dropped.
                if(ViewHelper.setVisible(nav_feedback, !Session.instance().isRated())) {
                    handleClick(v);
                }
                break;

            default:
                handleClick(v);
                break;

        }

    }

    /**
     * Dispatches the tapped row's id as an action and, only when the activity reports it handled,
     * notifies the fragment if it is still alive.
     */
    private void handleClick(View v) {

        final Activity activity = getActivity();
        if(activity == null) {
            return;
        }

        if(BaseActivity.onOptionsItemSelected(activity, v.getId())) {
            if(fragment != null) {
                PageFragment fragment = this.fragment.get();
                if (fragment != null) {
                    fragment.expectPageEdit();
                }
            }
        }

    }

    @Override
    public boolean onLongClick(View v) {

        // Without an activity the long press is not consumed, so the view's default long-press
        // handling still applies.
        final Activity activity = getActivity();
        if(activity == null) {
            return false;
        }

        switch (v.getId()) {

            case R.id.version:
                // Long-pressing the version label defers to SourceDialog.show and returns its
                // result as the "consumed" flag.
                return SourceDialog.show(activity);

        }

        return false;
    }

    /**
     * Public so owners can refresh the feedback row after the rated flag changes, without
     * recreating the dialog.
     */
    public void update() {
        ViewHelper.setVisible(nav_feedback, !Session.instance().isRated());
    }

}
