/*
 * Runs as a started service that turns an alarm's JSON extra into a system notification.
 * onStartCommand parses AlarmData from the intent, and showNotification either posts at once when
 * there is no photo or first loads the photo with Picasso. The photo is scaled and rounded to the
 * platform's large icon size read in onCreate, and the notification is posted from the load
 * callback. The notification opens the event screen for event data or the performance lineup
 * screen otherwise, and the service stops itself once it has posted.
 */
package com.bravelin.tools.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bravelin.R;
import com.bravelin.push.fcm.FcmMessageHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.view.activity.EventLineupActivity;
import com.bravelin.view.activity.EventMainActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class NotifyService extends Service {

    public static final String INTENT_NOTIFY = "com.bravelin.tools.alarm.INTENT_NOTIFY";
    private final IBinder mBinder = new ServiceBinder();

    private NotificationManager notificationManager;

    /**
     * Large icon size in pixels and corner radius, set in onCreate before any command arrives; a
     * 64 px wide icon gets a 16 px radius.
     */
    private int width, height, radius;

    // Picasso keeps targets only weakly, so pending photo targets are held here until they report back.
    private final Set<Target> photoTargets = new HashSet<>();

    public NotifyService() {
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        width = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        height = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        radius = width / 4;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Should create the notification
        if (intent == null) {
            // Fail to start, no sticky.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Intents without INTENT_NOTIFY set to true fall through without posting anything.
        final boolean notify = intent.getBooleanExtra(NotifyService.INTENT_NOTIFY, false);
        if (notify) {
            // Build the notification from the alarm data in the intent
            showNotification(AlarmData.fromJsonSafe(intent.getStringExtra("com.bravelin.extra.DATA"), AlarmData.class));
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients receive a ServiceBinder whose getService hands back this instance.
        return mBinder;
    }

    private void showNotification(final AlarmData data) {
        if (data == null) {
            return;
        }

        // Picasso never reports back for a missing image path, so show the notification without one
        if (TextUtils.isEmpty(data.photo)) {
            showNotification(data, null);
            return;
        }

        // The image is scaled to the large icon size and center-cropped before rounding, so the
        // transformation works on a width-by-height bitmap.
        Picasso.get()
                .load(data.photo)
                .resize(width, height)
                .centerCrop()
                .transform(new SquareRoundedCornersTransformation(radius, 0, width, SquareRoundedCornersTransformation.CornerType.ALL))
                .into(keepPhotoTarget(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Removing the target here releases the strong reference once Picasso has
                        // reported, on success or failure alike.
                        photoTargets.remove(this);
                        showNotification(data, bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        photoTargets.remove(this);
                        // A failed load still posts the reminder, just without a large icon.
                        showNotification(data, null);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                }));
    }

    private Target keepPhotoTarget(final Target target) {
        photoTargets.add(target);
        return target;
    }

    private void showNotification(final AlarmData data, final Bitmap photo) {
        if (data == null) {
            return;
        }

        final Intent notificationIntent;

        // Event data opens the event with its own id; anything else is treated as a performance
        // and needs both the parent eventId and the performance id.
        if (data.isEvent()) {
            notificationIntent = EventMainActivity.getStartIntent(this, data.id, null, null);
        } else {
            notificationIntent = EventLineupActivity.getStartPerformanceActivityIntent(this, data.eventId, data.id);
        }

        // Needed because the activity is started from a service context, outside any task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Timber.i("Showing notification for %s %d", data.mode, data.id);

        // The request code is the notification id. FLAG_UPDATE_CURRENT overwrites the extras of any
        // PendingIntent that shares that code, i.e. only of the notification this one replaces.
        final PendingIntent intent = PendingIntent.getActivity(this, data.getNotificationId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        final NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
            // The channel is recreated on every notification; createNotificationChannel with an
            // existing id leaves the user's settings for it in place.
            final NotificationChannel notificationChannel = new NotificationChannel("appic_3", getString(R.string.artist_performances), importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(this, R.color.appic));
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(NotifyService.this, "appic_3");
        } else {
            // Before Android O there are no channels, so the builder takes only the context.
            builder = new NotificationCompat.Builder(this);
        }

        builder
                .setOnlyAlertOnce(true)
                .setContentTitle(data.title)
                .setContentText(data.text)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLargeIcon(photo)
                .setSmallIcon(data.icon)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(intent)
                .setLights(Color.RED, 1000, 500)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setAutoCancel(true);

        // Posted under getNotificationId, so a later reminder with the same id replaces this one
        // in the shade.
        FcmMessageHandler.notifyOnMainThread(notificationManager, data.getNotificationId(), builder.build());

        // Stopping here ends the service only after the notification, including any photo load, is
        // done.
        stopSelf();
    }

    public class ServiceBinder extends Binder {
        NotifyService getService() {
            return NotifyService.this;
        }
    }
}
