/*
 * Lets the user switch two push notification settings on or off and saves them through the
 * settings API, acting as its own APIActivity for progress and error display. During onCreate,
 * updateUi copies the session's settings object into the switches. On save, updateData reads them
 * back and attemptSaveNotificationSettings sends the object. Whether the call succeeds or fails,
 * the dialog records the current user as having seen it and closes. CheckableItemWidget pairs each
 * switch with a tappable container row.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.session.Session;
import com.bravelin.tools.SelectionManager;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.fragment.PreferencesNotificationsFragment;

public class PreferencesNotificationsDialog extends AlertDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, APIActivity {

    private final Context mContext;

    private SettingsContract mSettings;

    private CheckableItemWidget mEventsWidget;
    private CheckableItemWidget mWinGameWidget;

    private View mSaveButton;
    private View mProgress;

    private boolean ignoreCheckedEvent;

    public PreferencesNotificationsDialog(final Context context) {
        super(context);

        mContext = context;
        // Starts from the session's settings object; updateUi replaces a null value with an empty
        // one.
        mSettings = Session.instance().getSettings();
    }

    private static void setShown(final Context context) {

        int userId = Session.instance().getId();

        // Stores the current user's id under one fixed SelectionManager key, marking the dialog as
        // seen for that user.
        new SelectionManager(context, "preferences_notifications_dialog_opened").select(String.valueOf(userId));
    }

    private static void clearShown(final Context context) {
        int userId = Session.instance().getId();

        new SelectionManager(context, "preferences_notifications_dialog_opened").unselect(String.valueOf(userId));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // A window feature must be requested before any content is attached, so this comes before
        // setView and super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.dialog_preferences_notifications, null);

        FontHelper.setTypeface(view);
        mEventsWidget = new CheckableItemWidget(view, R.id.events, R.id.events_container, this);
        mWinGameWidget = new CheckableItemWidget(view, R.id.wingame, R.id.wingame_container, this);

        mSaveButton = view.findViewById(R.id.save_button);
        ViewHelper.setClickListener(mSaveButton, this);

        mProgress = view.findViewById(R.id.progress);

        // Fills the switches and makes sure mSettings and its push_notifications are non-null,
        // which updateData relies on later.
        updateUi();

        // AlertDialog builds its content in onCreate, so the view has to be set before
        // super.onCreate runs.
        setView(view);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onClick(View v) {

        // Any id other than the save button leaves without saving.
        switch (v.getId()) {
            default:
                return;
            case R.id.save_button:
                break;
        }

        // Copies the switch states into mSettings before the request, so the save sends what is on
        // screen.
        updateData();

        // Hides the save button while the request runs, which also blocks a second save tap.
        showProgress(true);

        PreferencesNotificationsFragment.attemptSaveNotificationSettings(this, mSettings, new DoneHandler<SettingsContract>() {
            @Override
            public void onDone(SettingsContract data) {

                Toast.makeText(getContext(), R.string.preference_saved, Toast.LENGTH_SHORT).show();
                PreferencesNotificationsDialog.setShown(getContext());
                showProgress(false);
                dismiss();
            }

            @Override
            public void onFailure(Throwable t) {

                // Shows no toast of its own, but still marks the dialog shown and closes it, as on
                // success.
                PreferencesNotificationsDialog.setShown(getContext());
                showProgress(false);
                dismiss();
            }
        });
    }

    private void updateUi() {

        if (mSettings == null) {
            mSettings = new SettingsContract();
        }

        if (mSettings.push_notifications == null) {
            mSettings.push_notifications = new SettingsContract.PushNotifications();
        }

        ignoreCheckedEvent = true;
        mEventsWidget.setChecked(mSettings.push_notifications.events);
        mWinGameWidget.setChecked(mSettings.push_notifications.win_games);
        ignoreCheckedEvent = false;
    }

    private void updateData() {

        ignoreCheckedEvent = true;
        // A row whose container is hidden is saved as off, because isChecked also requires the
        // container to be visible.
        mSettings.push_notifications.events = mEventsWidget.isChecked();
        mSettings.push_notifications.win_games = mWinGameWidget.isChecked();
        ignoreCheckedEvent = false;
    }

    @Override
    public void showAPIError(final String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(final int message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(final int message, final int messageDetails) {
        // Both resource ids are resolved to text, passed to Tools.join with a space separator, and
        // the result is toasted.
        showAPIError(getContext().getString(message), getContext().getString(messageDetails));
    }

    @Override
    public void showAPIError(final String message, final String messageDetails) {
        showAPIError(Tools.join(" ", new String[]{message, messageDetails}));
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void setProgressText(int textResId) {

    }

    @Override
    public void showProgress(boolean show) {
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        mSaveButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public Activity getActivity() {
        // The constructor takes any Context, but this cast throws unless that context is an
        // Activity.
        return (Activity) mContext;
    }


    @Override
    public void show() {
        // Skips showing when the context's activity is finishing.
        if (ViewHelper.isActivityFinishing(mContext)) {
            return;
        }

        super.show();
    }

    private static boolean canShow(final Context context) {

        return false;
    }

    /**
     * Wraps one switch and its row container. Tapping the row flips the switch, which fires the
     * checked listener passed in.
     */
    public static class CheckableItemWidget implements View.OnClickListener {

        private final View container;
        private final SwitchCompat switchCompat;

        public CheckableItemWidget(final View parent, final int checkId, final int containerId, final CompoundButton.OnCheckedChangeListener onCheckedChangeListner) {

            container = parent.findViewById(containerId);
            ViewHelper.setClickListener(container, this);

            switchCompat = parent.findViewById(checkId);
            switchCompat.setOnCheckedChangeListener(onCheckedChangeListner);

        }

        public boolean isChecked() {
            // A hidden row always reads as unchecked, whatever its switch shows.
            return switchCompat.isChecked() && ViewHelper.anyVisible(container);
        }

        public void setChecked(boolean checked) {
            switchCompat.setChecked(checked);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == container.getId()) {
                switchCompat.setChecked(!switchCompat.isChecked());
            }
        }

        public View getContainerView() {
            return container;
        }

        public void setVisible(boolean visible) {
            ViewHelper.setVisible(container, visible);
        }
    }
}
