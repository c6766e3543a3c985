/*
 * Opens the device calendar's edit screen filled in with an event's title, location, start and end
 * times and a description. addWithLink first asks InviteDialog for a share link and then calls add
 * either way, using the link text as the description when there is one. has checks whether any app
 * can handle that calendar intent.
 */
package com.bravelin.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.bravelin.R;
import com.bravelin.api.contracts.ShareLinkResponse;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.dialog.InviteDialog;

import java.util.Calendar;

import timber.log.Timber;

public class CalendarHelper {

    public static void addWithLink(Activity activity, EventHighlighted event) {
        if (activity == null ||event == null) {
            return;
        }

        final InviteDialog d = new InviteDialog(activity);
        d.setObjectId(event.getId());
        d.setSharingContext("event");

        // Both callbacks end in add, so a failed link request still adds the event, just with the
        // default description.
        d.afterLink(new DoneHandler<ShareLinkResponse>() {

            @Override
            public void onDone(ShareLinkResponse shareLinkResponse) {
                add(activity, event, shareLinkResponse);
            }

            @Override
            public void onFailure(Throwable e) {
                add(activity, event, null);
            }
        });
    }

    public static void add(Context context, EventHighlighted event, @Nullable ShareLinkResponse share) {
        if (context == null || event == null) {
            return;
        }

        Calendar start = event.getMinDate();
        Calendar end = event.getMaxDate();
        // Events missing either date are not passed on, since begin and end times are always put
        // in the intent.
        if (start == null || end == null) {
            return;
        }

        Intent intent = buildIntent();
        intent.putExtra(CalendarContract.Events.TITLE, event.name);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getCalendarAddress());
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTimeInMillis());
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTimeInMillis());
        intent.putExtra(CalendarContract.Events.ALL_DAY, false);

        String description = share != null ? share.text : null;
        // A null share or empty share text falls back to the app's own description string with the
        // app name filled in.
        if (TextUtils.isEmpty(description)) {
            description = context.getString(R.string.calendar_add_event_description, context.getString(R.string.app_name));
        }
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description);

        try {
            // No calendar app may be installed; the failure is logged and the method returns
            // normally.
            context.startActivity(intent);
        }
        catch (Throwable e) {
            Timber.e(e);
        }
    }

    public static boolean has(Context context) {
        if (context == null) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }

        Intent intent = buildIntent();
        try {
            // Resolving the same ACTION_EDIT intent that add uses tells callers whether add will
            // find an app. Any error counts as no calendar.
            return intent.resolveActivity(pm) != null;
        }
        catch (Throwable e) {
            return false;
        }
    }

    private static Intent buildIntent() {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType(TYPE_EVENT);
        return intent;
    }

    private static final String TYPE_EVENT = "vnd.android.cursor.item/event";
}
