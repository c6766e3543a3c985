/*
 * Turns incoming FCM messages into system notifications and registers refreshed tokens.
 * onMessageReceived reads title, text, deep link, channel, actions, POI and delivery id from the
 * data map, falling back to the notification payload for body and sound. handleNotification then
 * decides whether to show the message, and createNotification builds and posts it. Only a handled
 * message goes on to the badge or bus event, the POI refresh and the delivery report. With a
 * thumbnail URL the notification is posted without the image, then reposted once Picasso loads it
 * into a target held in PENDING_TARGETS.
 */
package com.bravelin.push.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.data.EventPOI;
import com.bravelin.api.data.Notification;
import com.bravelin.apichat.contracts.ChatMuteRequest;
import com.bravelin.bus.BusProvider;
import com.bravelin.chat.ChatMutedManager;
import com.bravelin.db.realm.notifications.NotificationRealm;
import com.bravelin.notification.NotificationReceived;
import com.bravelin.notification.NotificationsBadger;
import com.bravelin.notification.NotificationsTracker;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.Resizer;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.chat.ChatActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

public class FcmMessageHandler extends FirebaseMessagingService {

    // Picasso holds targets weakly, so pending thumbnail targets are kept here. Main thread only.
    private static final Set<Target> PENDING_TARGETS = new HashSet<>();

    /**
     * Adds the target to PENDING_TARGETS and returns it so it can go straight into Picasso's into;
     * the HashSet keeps one entry even when the same target is tracked twice.
     */
    private static Target track(Target target) {
        PENDING_TARGETS.add(target);
        return target;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Unpacks the RemoteMessage so the three-argument overload works on its parts directly.
        onMessageReceived(message.getFrom(), message.getNotification(), message.getData());
    }

    @Override
    public void onNewToken(String s) {
        try {
            Context context = BaseApplication.getAppContext();
            if (context == null)
                return;

            Timber.d("--------------------------------");
            Timber.d("--------------------------------");
            Timber.d("FCM Token: %s", s);
            Timber.d("--------------------------------");
            Timber.d("--------------------------------");

            // Skips re-registration only when the server already got a token and it equals the
            // stored one; a new token, or any token after the sent flag is cleared, is registered.
            if (FcmManager.getTokenSent() && TextUtils.equals(s, FcmManager.getDeviceToken()))
                return;

            FcmManager.register(context, s);

        } catch (IOException e) {
            Timber.e(e);
        }
    }

    public void onMessageReceived(String from, RemoteMessage.Notification notification, Map<String, String> data) {
        // Messages without a data map are ignored entirely, even if they carry a notification
        // payload.
        if (data == null)
            return;

        String title = getTitle(notification, data);
        CharSequence message = getMessage(notification, data);
        String thumbnail = getThumbnail(data);
        Uri uri = getDeeplink(notification, data);
        String channel = getGroup(data);
        int deliveryId = getDeliveryStatusId(data);
        // The delivery id is folded into the deep link before that link feeds the content intent
        // and the bus event; a missing id arrives here as 0.
        uri = NotificationsTracker.instance().enrichDeepLink(uri, deliveryId);
        ArrayList<Notification.Action> actions = getActions(data);
        EventPOI.Notification poi = getPoi(data);
        boolean hasSound = hasSound(notification, data);
        boolean background = BaseApplication.getInstance().isBackground();

        // An empty message stops here, before an id is chosen, so nothing is shown, counted or
        // reported.
        if (TextUtils.isEmpty(message))
            return;

        int id = getId(data);

        // A false result (a chat push in the foreground or with an unreadable chat link) stops all
        // follow-up; a muted chat returns true, so it is counted and reported without being shown.
        if (!handleNotification(this, background, id, channel, message, title, uri, hasSound, thumbnail, actions, poi, deliveryId))
            return;

        // In the background the badge count is incremented; in the foreground a
        // NotificationReceived event carries the id, link and channel to listeners instead.
        if (background)
            NotificationsBadger.handlePushIncrement();
        else
            BusProvider.instance().post(new NotificationReceived(id, uri, channel));

        handlePOI(poi);
        NotificationsTracker.instance().trackPushDelivered(deliveryId);
    }

    private void handlePOI(EventPOI.Notification notification) {
        // Only a POI with an event_id triggers a refresh, and a failing request is logged rather
        // than rethrown so delivery tracking still runs.
        if (notification == null || notification.event_id == null)
            return;

        try {
            EventsRepository.instance().requestEventPOIs(notification.event_id, true, null);
        } catch (Throwable t) {
            Timber.e(t);
        }
    }

    private String getTitle(RemoteMessage.Notification notification, Map<String, String> data) {
        String title = data.getOrDefault("title", null);
        // Up to API level 24 an empty title is replaced by the app name; on newer versions it
        // stays as sent, possibly null.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N && TextUtils.isEmpty(title))
            return getString(R.string.app_name);
        return title;
    }

    private boolean hasSound(RemoteMessage.Notification notification, Map<String, String> data) {
        // The data map's sound key wins whenever it is present, even if empty; otherwise the
        // notification payload's sound is used, and only the exact value default enables sound.
        String sound = data.getOrDefault("sound", notification == null ? null : notification.getSound());
        return TextUtils.equals("default", sound);
    }

    private Uri getDeeplink(RemoteMessage.Notification notification, Map<String, String> data) {
        String link = data.getOrDefault("deeplink", null);
        if (TextUtils.isEmpty(link))
            link = String.format("%s://", "beappic");
        return Uri.parse(link);
    }

    private CharSequence getMessage(RemoteMessage.Notification notification, Map<String, String> data) {
        String verb = data.getOrDefault("verb", null);
        // Without a verb the text comes from message, then the notification body, then body,
        // stopping at the first non-empty one; with a verb it is composed from actor, target and
        // action_object by NotificationRealm.getMessage.
        if (TextUtils.isEmpty(verb)) {
            String message = data.getOrDefault("message", null);
            if (TextUtils.isEmpty(message))
                message = notification == null ? null : notification.getBody();
            if (TextUtils.isEmpty(message))
                message = data.getOrDefault("body", null);
            return message;
        }

        String actor = data.getOrDefault("actor", null);
        String target = data.getOrDefault("target", null);
        String act = data.getOrDefault("action_object", null);

        return NotificationRealm.getMessage(verb, actor, target, act);
    }

    private String getGroup(Map<String, String> data) {
        return data.getOrDefault("group", null);
    }

    private String getThumbnail(Map<String, String> data) {
        return data.getOrDefault("thumbnail", null);
    }

    private int getDeliveryStatusId(Map<String, String> data) {
        String string = data.getOrDefault("delivery_status_id", null);
        // Missing, empty or non-numeric values all give 0: "abc" or "12.5" yields 0, while "57"
        // yields 57.
        if (TextUtils.isEmpty(string))
            return 0;

        try {
            return Integer.parseInt(string);
        } catch (Throwable t) {
            Timber.d(t);
            return 0;
        }
    }

    private EventPOI.Notification getPoi(Map<String, String> data) {
        // poi_v2 takes precedence; poi is read only when poi_v2 is absent or fails to parse.
        EventPOI.Notification notification = getPoiV2(data);
        if (notification == null)
            notification = getPoiV1(data);
        return notification;
    }

    private EventPOI.Notification getPoiV2(Map<String, String> data) {
        String string = data.getOrDefault("poi_v2", null);
        if (TextUtils.isEmpty(string))
            return null;

        try {
            return new Gson().fromJson(string, EventPOI.Notification.class);
        } catch (Throwable t) {
            // A parse failure is logged and reported to Crashlytics together with the raw payload,
            // then null is returned so the POI is skipped.
            Timber.e(t);
            FirebaseCrashlyticsHelper.setLongString("poi_vw", string);
            FirebaseCrashlyticsHelper.recordException(t);
        }

        return null;
    }

    private EventPOI.Notification getPoiV1(Map<String, String> data) {
        String string = data.getOrDefault("poi", null);
        if (TextUtils.isEmpty(string))
            return null;

        try {
            return new Gson().fromJson(string, EventPOI.Notification.class);
        } catch (Throwable t) {
            Timber.e(t);
            FirebaseCrashlyticsHelper.setLongString("poi", string);
            FirebaseCrashlyticsHelper.recordException(t);
        }

        return null;
    }

    private ArrayList<Notification.Action> getActions(Map<String, String> data) {
        ArrayList<Notification.Action> actions = getActionsV2(data);
        // actions_v2 wins when it yields at least one action; Gson returns null for a JSON null,
        // hence the null check before falling back to actions.
        if (actions == null || actions.isEmpty())
            actions = getActionsV1(data);
        return actions;
    }

    private ArrayList<Notification.Action> getActionsV2(Map<String, String> data) {
        String string = data.getOrDefault("actions_v2", null);
        if (TextUtils.isEmpty(string))
            return new ArrayList<>();

        try {
            return new Gson().fromJson(string, new TypeToken<ArrayList<Notification.Action>>() {
            }.getType());
        } catch (Throwable t) {
            Timber.e(t);
            FirebaseCrashlyticsHelper.setLongString("actions_v2", string);
            FirebaseCrashlyticsHelper.recordException(t);
        }

        // Reached only after a parse failure; the empty list lets getActions fall back to the
        // older key.
        return new ArrayList<>();
    }

    private ArrayList<Notification.Action> getActionsV1(Map<String, String> data) {
        String string = data.getOrDefault("actions", null);
        if (TextUtils.isEmpty(string))
            return new ArrayList<>();

        try {
            return new Gson().fromJson(string, new TypeToken<ArrayList<Notification.Action>>() {
            }.getType());
        } catch (Throwable t) {
            Timber.e(t);
            FirebaseCrashlyticsHelper.setLongString("actions", string);
            FirebaseCrashlyticsHelper.recordException(t);
        }

        return new ArrayList<>();
    }

    private int getId(Map<String, String> data) {
        String string = data.getOrDefault("id", null);
        int id = 0;
        if (!TextUtils.isEmpty(string)) {
            try {
                // For example "42" gives 42, while a UUID string gives its hashCode, which may be
                // negative.
                id = Integer.parseInt(string);
            } catch (Throwable t) {
                try {
                    id = UUID.fromString(string).hashCode();
                } catch (Throwable s) {
                    // neither a number nor a UUID: keep 0 so a random id is used
                }
            }
        }
        Timber.d("Id detected: %d", id);
        // A 0 here, including an explicit "0", is replaced by a random int, and a negative draw
        // has its sign flipped.
        if (id == 0) {
            Random random = new Random();
            id = random.nextInt();
            if (id < 0)
                id *= -1;
        }
        return id;
    }

    private static boolean handleNotification(Context context, boolean background, int id, String channel, CharSequence message, String title, Uri uri, boolean hasSound, String thumbnail, ArrayList<Notification.Action> actions, EventPOI.Notification poi, int deliveryId) {
        try {
            // Chat pushes are dropped while the app is in the foreground and when the deep link
            // yields no chat id; a muted chat is swallowed but reported as handled.
            if ("chats".equalsIgnoreCase(channel)) {
                if (!background)
                    return false;
                ChatMuteRequest chat = ChatActivity.getChatInfoFromDeeplink(uri);
                if (chat == null)
                    return false;
                if (TextUtils.isEmpty(chat.id))
                    return false;
                boolean muted = ChatMutedManager.instance().isMuted(chat.id, chat.level);
                if (muted) {
                    Timber.d("Chat muted");
                    return true;
                }
            }
        } catch (Throwable t) {
            // An exception while checking chat state is logged and the notification is shown
            // anyway.
            Timber.e(t);
        }

        createNotification(context, id, channel, message, title, uri, hasSound, thumbnail, actions, poi, deliveryId);
        return true;
    }

    public static void createNotification(Context context, int id, String channel, CharSequence message, String title, Uri uri, boolean hasSound, String thumbnail, ArrayList<Notification.Action> actions, EventPOI.Notification poi, int deliveryId) {
        if (context == null)
            return;

        if (actions != null && actions.size() > 1)
            uri = Uri.parse(String.format("%s://notifications", "beappic"));

        Intent resultIntent = new Intent(Intent.ACTION_VIEW, uri);

        // The notification id is the request code; FLAG_UPDATE_CURRENT refreshes an existing
        // matching PendingIntent, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                id,
                resultIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;

        // Nothing is built when the user has turned notifications off for the app.
        if (!notificationManager.areNotificationsEnabled())
            return;

        NotificationCompat.Builder notificationBuilder;
        // From Android O a channel is required: an empty group maps to appic_1, and the channel is
        // created or updated before building.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (TextUtils.isEmpty(channel))
                channel = "appic_1";
            ensureChannel(notificationManager, channel, context);
            notificationBuilder = new NotificationCompat.Builder(context, channel);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }

        notificationBuilder
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(context, R.color.appic))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);

        if (hasSound)
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // With a thumbnail the first post gets no default sound, vibration or lights; the repost
        // after the image loads sets all defaults.
        if (!TextUtils.isEmpty(thumbnail))
            notificationBuilder.setDefaults(0);

        if (actions != null && !actions.isEmpty()) {
            for (Notification.Action action : actions) {
                // A random request code keeps each action's PendingIntent distinct, so actions
                // with equal intents do not overwrite one another.
                PendingIntent piAction = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(),
                        IntentStarterActivity.getNotificationActionIntent(context, id, action.key, deliveryId),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Action nAction = new NotificationCompat.Action.Builder(0, action.name, piAction).build();
                notificationBuilder.addAction(nAction);
            }
        }

        // The notification is shown immediately, before any image is fetched.
        notifyOnMainThread(notificationManager, id, notificationBuilder.build());

        if (!TextUtils.isEmpty(thumbnail))
            try {
                NotificationCompat.Builder builder = notificationBuilder;
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        PENDING_TARGETS.remove(this);
                        // Reposts under the same id, replacing the shown notification with one
                        // that has the large icon; 0xffffffff turns on every default flag.
                        builder.setLargeIcon(bitmap).setDefaults(0xffffffff);
                        notifyOnMainThread(notificationManager, id, builder.build());
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        PENDING_TARGETS.remove(this);
                        Timber.e(e);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };

                // Picasso's into must be called on the main thread, so both loads are posted to
                // the main looper; the bitmap is sized to the system large-icon dimensions.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> Picasso.get()
                        .load(Resizer.resizeSquare200(thumbnail))
                        .resize(
                                context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                                context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height))
                        .into(track(target)));

                // Blocks the calling thread for one second, then posts an identical load into the
                // same target.
                Thread.sleep(1000);

                handler.post(() -> Picasso.get()
                        .load(Resizer.resizeSquare200(thumbnail))
                        .resize(
                                context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                                context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height))
                        .into(track(target)));

            } catch (Throwable t) {
                Timber.e(t);
            }
    }

    private static void ensureChannel(NotificationManager notificationManager, String channel, Context context) {
        final NotificationChannel mChannel;

        // Chat pushes get a default-importance channel labelled with the chats string; every other
        // group gets a high-importance channel named after the app.
        if("chats".equalsIgnoreCase(channel))
            mChannel = new NotificationChannel(channel, context.getString(R.string.action_chats), NotificationManager.IMPORTANCE_DEFAULT);
        else
            mChannel = new NotificationChannel(channel, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

        mChannel.enableLights(true);
        mChannel.setLightColor(ContextCompat.getColor(context, R.color.appic));

        // Calling this for an existing channel id does not create a duplicate, which is why it can
        // run before every notification.
        notificationManager.createNotificationChannel(mChannel);
    }

    public static void cancelOnMainThread(Context context, int id) {
        if (context == null)
            return;

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels inline when already on the main thread, otherwise posts the cancel to the main
        // looper.
        if (Looper.myLooper() == Looper.getMainLooper())
            notificationManager.cancel(id);
        else
            new Handler(Looper.getMainLooper()).post(() -> notificationManager.cancel(id));
    }

    public static void notifyOnMainThread(NotificationManager notificationManager, int id, android.app.Notification notification) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notificationManager.notify(id, notification);
            return;
        }

        // Off the main thread the notify is posted to the main looper and a failure there is
        // logged; an inline notify lets exceptions reach the caller.
        new Handler(Looper.getMainLooper()).post(()->{
            try {
                notificationManager.notify(id, notification);
            } catch (Throwable t) {
                Timber.e(t);
            }
        });
    }
}
