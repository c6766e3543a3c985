/*
 * Asks the user to enable notifications, with title, text and picture chosen from a type string.
 * The three static translate methods map the same list of known types to matching resources; any
 * other or null type gets the general set. Enable is the ok label and remind me later is the
 * cancel label. A tap on either button is stored in selection as that button's view id and then
 * passed to the base handler as an ok click, so callers use getSelection to tell the two answers
 * apart.
 */
package com.bravelin.view.dialog.info;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.bravelin.R;

public class NotificationPermissionInfoDialog extends InfoDialog implements View.OnClickListener {

    /**
     * Captured in onCreate; every handled tap reaches the base handler as this view, including a
     * cancel tap.
     */
    private View ok;

    /**
     * Either R.id.ok_button or R.id.cancel_button once one of them is tapped, otherwise 0.
     */
    private int selection;

    public NotificationPermissionInfoDialog(Context context, String type) {
        // The translate helpers are static because arguments to super(...) cannot call instance
        // methods.
        super(R.layout.dialog_info_notifications_permission,
                context,
                translateTitle(type),
                translateText(type),
                R.string.enable,
                R.string.remind_me_later,
                null);

        // A resource photo, so InfoDialog draws it as a fixed 200dp square.
        setPhoto(translatePhoto(type));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();
        ok = root.findViewById(R.id.ok_button);
    }

    public int getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v) {
        // super.onClick(v) is not called first, so only these two ids reach the base handler, and
        // always as the ok view.
        switch (v.getId()) {
            case R.id.ok_button:
            case R.id.cancel_button:
                selection = v.getId();
                super.onClick(ok);
                break;
        }
    }

    /**
     * Matching is exact and case-sensitive, and TextUtils.equals accepts a null type, which
     * matches nothing. For example, "meetup" gives the meetup drawable, while "Meetup" or null
     * gives the general one.
     */
    private static int translatePhoto(String type) {
        if (TextUtils.equals("chat_join", type)) {
            return R.drawable.ic_info_notifications_chat_join_200dp;
        }
        if (TextUtils.equals("chat_request", type)) {
            return R.drawable.ic_info_notifications_chat_request_200dp;
        }
        if (TextUtils.equals("event_join", type)) {
            return R.drawable.ic_info_notifications_event_join_200dp;
        }
        if (TextUtils.equals("event_map_activated", type)) {
            return R.drawable.ic_info_notifications_event_map_activated_200dp;
        }
        if (TextUtils.equals("event_wingame_interested", type)) {
            return R.drawable.ic_info_notifications_event_wingame_interested_200dp;
        }
        if (TextUtils.equals("event_wingame_won", type)) {
            return R.drawable.ic_info_notifications_event_wingame_won_200dp;
        }
        if (TextUtils.equals("meetup", type)) {
            return R.drawable.ic_info_notifications_meetup_200dp;
        }
        if (TextUtils.equals("new_post", type)) {
            return R.drawable.ic_info_notifications_new_post_200dp;
        }
        if (TextUtils.equals("personal_timetable", type)) {
            return R.drawable.ic_info_notifications_personal_timetable_200dp;
        }
        if (TextUtils.equals("post_comment", type)) {
            return R.drawable.ic_info_notifications_post_comment_200dp;
        }
        if (TextUtils.equals("shop_transaction", type)) {
            return R.drawable.ic_info_notifications_shop_transaction_200dp;
        }
        if (TextUtils.equals("space_following", type)) {

        }

        return R.drawable.ic_info_notifications_general_200dp;
    }

    /**
     * Same type list and fallback as translatePhoto. The three methods must stay in step so that
     * the picture, title and text match for each type.
     */
    private static int translateText(String type) {
        if (TextUtils.equals("chat_join", type)) {
            return R.string.notification_permissions_chat_join_text;
        }
        if (TextUtils.equals("chat_request", type)) {
            return R.string.notification_permissions_chat_request_text;
        }
        if (TextUtils.equals("event_join", type)) {
            return R.string.notification_permissions_event_join_text;
        }
        if (TextUtils.equals("event_map_activated", type)) {
            return R.string.notification_permissions_event_map_activated_text;
        }
        if (TextUtils.equals("event_wingame_interested", type)) {
            return R.string.notification_permissions_event_wingame_interested_text;
        }
        if (TextUtils.equals("event_wingame_won", type)) {
            return R.string.notification_permissions_event_wingame_won_text;
        }
        if (TextUtils.equals("meetup", type)) {
            return R.string.notification_permissions_meetup_text;
        }
        if (TextUtils.equals("new_post", type)) {
            return R.string.notification_permissions_new_post_text;
        }
        if (TextUtils.equals("personal_timetable", type)) {
            return R.string.notification_permissions_personal_timetable_text;
        }
        if (TextUtils.equals("post_comment", type)) {
            return R.string.notification_permissions_post_comment_text;
        }
        if (TextUtils.equals("shop_transaction", type)) {
            return R.string.notification_permissions_shop_transaction_text;
        }
        if (TextUtils.equals("space_following", type)) {

        }

        return R.string.notification_permissions_general_text;
    }

    /**
     * Title counterpart of translateText; any type with no matching return gets the general title.
     */
    private static int translateTitle(String type) {
        if (TextUtils.equals("chat_join", type)) {
            return R.string.notification_permissions_chat_join_title;
        }
        if (TextUtils.equals("chat_request", type)) {
            return R.string.notification_permissions_chat_request_title;
        }
        if (TextUtils.equals("event_join", type)) {
            return R.string.notification_permissions_event_join_title;
        }
        if (TextUtils.equals("event_map_activated", type)) {
            return R.string.notification_permissions_event_map_activated_title;
        }
        if (TextUtils.equals("event_wingame_interested", type)) {
            return R.string.notification_permissions_event_wingame_interested_title;
        }
        if (TextUtils.equals("event_wingame_won", type)) {
            return R.string.notification_permissions_event_wingame_won_title;
        }
        if (TextUtils.equals("meetup", type)) {
            return R.string.notification_permissions_meetup_title;
        }
        if (TextUtils.equals("new_post", type)) {
            return R.string.notification_permissions_new_post_title;
        }
        if (TextUtils.equals("personal_timetable", type)) {
            return R.string.notification_permissions_personal_timetable_title;
        }
        if (TextUtils.equals("post_comment", type)) {
            return R.string.notification_permissions_post_comment_title;
        }
        if (TextUtils.equals("shop_transaction", type)) {
            return R.string.notification_permissions_shop_transaction_title;
        }
        if (TextUtils.equals("space_following", type)) {

        }

        return R.string.notification_permissions_general_title;
    }
}
