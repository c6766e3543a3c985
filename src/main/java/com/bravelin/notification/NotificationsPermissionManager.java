/*
 * Decides when to show an explanatory dialog before requesting the runtime permission to post
 * notifications, which exists only from API 33 on. For each notification type it remembers in
 * default shared preferences whether the user was already asked, and the general type and an empty
 * type share one key. showIfNeeded checks the activity, API level, session, asked flag and current
 * grant, and marks the type as asked when the permission is already held. Otherwise it shows a
 * dialog whose choice either starts the system request or records a refusal. The activity must
 * forward its permission result to onRequestPermissionResult, which matches the request code used
 * here.
 */
package com.bravelin.notification;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravelin.R;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.BaseMainActivity;
import com.bravelin.view.dialog.info.NotificationPermissionInfoDialog;

public class NotificationsPermissionManager {

    /**
     * Type names used to build per-type preference keys; any other string also works and gets its
     * own key.
     */
    public static class Types {

        public static final String general = "general";
        public static final String new_post = "new_post";
        public static final String post_comment = "post_comment";
        public static final String space_following = "space_following";
        public static final String event_join = "event_join";
        public static final String event_map_activated = "event_map_activated";
        public static final String event_wingame_interested = "event_wingame_interested";
        public static final String event_wingame_won = "event_wingame_won";
        public static final String chat_request = "chat_request";
        public static final String chat_join = "chat_join";
        public static final String shop_transaction = "shop_transaction";
        public static final String meetup = "meetup";
        public static final String personal_timetable = "personal_timetable";
    }

    /**
     * Request code passed to the system permission request and matched again in
     * onRequestPermissionResult.
     */
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 698;

    public static boolean needsNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API level 33, so older devices
        // count as already granted.
        if(Build.VERSION.SDK_INT < 33) {
            return false;
        }

        return true;
    }

    public static boolean hasNotificationPermission(Context context) {
        if(!needsNotificationPermission()) {
            return true;
        }

        return Tools.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    public static void setNotificationPermissionAsked(Context context, String type, boolean asked) {
        if(context == null) {
            return;
        }

        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(NotificationsPermissionManager.getKey(type), asked)
        .commit();
    }

    /**
     * With no context this reports already asked, so callers skip the dialog.
     */
    public static boolean getNotificationPermissionAsked(Context context, String type) {
        if(context == null) {
            return true;
        }

        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(NotificationsPermissionManager.getKey(type), false);
    }

    /**
     * The general and empty types share the base key; others embed the type, e.g. new_post gives
     * preferences_notification_permission_asked_new_post_v1023.
     */
    private static String getKey(String type) {
        if(Types.general.equals(type) || TextUtils.isEmpty(type)) {
            return "preferences_notification_permission_asked_v1023";
        }

        return "preferences_notification_permission_asked_" + type + "_v1023";
    }

    /**
     * Returns true only when the dialog was shown; main decides whether the main activity's
     * follow-up runs after a refusal or failure.
     */
    public static boolean showIfNeeded(final Activity activity, final String type, final boolean ignoreAlreadyAsked, final boolean main) {
        if(activity == null) {
            return false;
        }

        if(!NotificationsPermissionManager.needsNotificationPermission()) {
            return false;
        }

        if(!Session.instance().exists()) {
            return false;
        }

        // ignoreAlreadyAsked bypasses the stored flag, so the dialog can appear again for a type
        // that was already asked.
        if(!ignoreAlreadyAsked) {
            if (NotificationsPermissionManager.getNotificationPermissionAsked(activity, type)) {
                return false;
            }
        }

        // A permission granted elsewhere is recorded as asked, so later calls return early.
        if(NotificationsPermissionManager.hasNotificationPermission(activity)) {
            NotificationsPermissionManager.setNotificationPermissionAsked(activity, type, true);
            return false;
        }

        final NotificationPermissionInfoDialog dialog = new NotificationPermissionInfoDialog(activity, type);
        dialog.setListener(new SuccessHandler() {
            @Override
            public void onSuccess() {
                // Confirming hands off to the system request; the asked flag is not written here,
                // so a denial in the system prompt leaves it unset.
                if(dialog.getSelection() == R.id.ok_button) {
                    Tools.askForPermission(activity, Manifest.permission.POST_NOTIFICATIONS, PERMISSIONS_REQUEST_NOTIFICATION);
                }
                else {
                    // Dismissing records the refusal unless the call ignored the stored flag.
                    if(!ignoreAlreadyAsked) {
                        NotificationsPermissionManager.setNotificationPermissionAsked(activity, type, true);
                    }
                    if(main) {
                        BaseMainActivity.doOnMainActivity(activity);
                    }
                }
            }

            @Override
            public void onFailure() {
                if(main) {
                    BaseActivity.doOnMainActivity(activity);
                }
            }
        });

        dialog.show();

        return true;
    }

    /**
     * Returns true when the code is this class's request so the caller can stop handling it; only
     * BaseMainActivity instances get the follow-up.
     */
    public static boolean onRequestPermissionResult(Activity activity, int requestCode) {
        if (requestCode == PERMISSIONS_REQUEST_NOTIFICATION) {
            if(activity instanceof BaseMainActivity) {
                BaseMainActivity.doOnMainActivity(activity);
            }

            return true;
        }
        return false;
    }

    public static boolean showIfNeeded(Activity activity, String type, boolean ignoreAlreadyAsked) {
        return showIfNeeded(activity, type, ignoreAlreadyAsked, false);
    }

    public static boolean showIfNeeded(Activity activity, String type) {
        return showIfNeeded(activity, type, false, false);
    }
}
