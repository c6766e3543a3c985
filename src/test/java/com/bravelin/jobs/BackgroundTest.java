/*
 * Exercises push handling, the install referrer, and the daily preload alarm under Robolectric
 * against the stub servers. Pushes are delivered through the helper push, which calls the
 * messaging service on a worker thread. The tests then check the posted notification through the
 * NotificationManager shadow and the delivery status that the stub store records on the server's
 * notification. Asynchronous server updates are awaited with SettingsSupport.until, and leave
 * closes the Phone after every test.
 */
package com.bravelin.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bravelin.Phone;
import com.bravelin.push.fcm.FcmMessageHandler;
import com.bravelin.sync.SyncService;
import com.bravelin.tracking.ReferrerReceiver;
import com.bravelin.view.activity.NotificationsActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Map;

import stubserver.Servers;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Background jobs, receivers and services. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class BackgroundTest {
    /**
     * Each test method gets its own Phone, which leave closes.
     */
    private final Phone phone = new Phone();

    @After
    public void leave() {
        phone.close();
    }

    /** Delivers a data push to the app's messaging service on a worker thread, as Firebase does. */
    private void push(Map<String, String> data) throws Exception {
        // create runs the service's onCreate, and get returns the instance, so onMessageReceived
        // can be called on it directly.
        FcmMessageHandler service = Robolectric.buildService(FcmMessageHandler.class).create().get();
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
        // The message is handled off the main thread, and join waits up to 10000 ms before settle
        // lets queued work run.
        Thread worker = new Thread(() -> service.onMessageReceived(message));
        worker.start();
        worker.join(10000);
        phone.settle(200);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A push builds a notification from its data fields and reports its delivery; tapping it opens
     * its link in the app and reports the opening.
     */
    @Test
    public void pushNotificationShownTrackedAndOpened() throws Exception {
        Store.User user = SettingsSupport.signIn();
        // the server's notification that the push carries, as the server files one
        JsonObject sent = new JsonObject();
        // This notification stands for the one the server filed for the push. Its
        // delivery_status_id of 777 matches the push, so status reports land on this object.
        sent.addProperty("id", 9001);
        sent.addProperty("verb", "Doors open in one hour");
        sent.addProperty("timestamp", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        sent.addProperty("unread", true);
        sent.addProperty("deeplink", "beappic://notifications");
        sent.addProperty("delivery_status_id", 777);
        sent.add("actions", new com.google.gson.JsonArray());
        synchronized (Servers.store()) {
            user.notifications.add(sent);
        }

        // The push id "42" becomes the Android notification id that the next line looks up.
        push(Map.of("title", "Harbour Hall", "message", "Doors open in one hour", "deeplink", "beappic://notifications",
                "group", "events", "id", "42", "delivery_status_id", "777"));
        Notification shown = shadowOf(notifications()).getNotification(42);
        assertNotNull(shown);
        assertEquals("Harbour Hall", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Doors open in one hour", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("events", shown.getChannelId());
        // The tap intent is read from the saved PendingIntent without sending it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        // The delivery_status_id is appended to the link as a query parameter, so the opening can
        // be reported for the same delivery.
        assertEquals("beappic://notifications?delivery_status_id=777", tap.getDataString());
        // The delivered report is sent asynchronously and waited on for up to 30000 ms.
        SettingsSupport.until(phone, 30000, () -> sent.has("delivery_status"));
        assertEquals("push_delivered", sent.get("delivery_status").getAsString());

        // Opening the tap's link stands in for tapping the notification.
        Activity screen = phone.open(tap.getDataString());
        // The screen change and the push_opened report happen separately, so both are awaited
        // together.
        screen = SettingsSupport.until(phone, 30000, () -> phone.top() instanceof NotificationsActivity
                && "push_opened".equals(sent.get("delivery_status").getAsString()));
        assertEquals(NotificationsActivity.class, screen.getClass());
        assertEquals("push_opened", sent.get("delivery_status").getAsString());
    }

    /** A chat push that arrives while the app is open is dropped; the open chat shows it instead. */
    @Test
    public void chatPushDroppedInForeground() throws Exception {
        SettingsSupport.signIn();
        phone.open(null);
        push(Map.of("title", "Tom", "message", "See you there", "deeplink", "beappic://chats/abc", "group", "chats", "id", "43"));
        // No notification with id 43 must exist, because the chat push arrives while the app is
        // open.
        assertNull(shadowOf(notifications()).getNotification(43));
    }

    /** The store's install referrer is kept until the user is signed in, then sent to the server as the referral. */
    @Test
    public void installReferrerSentAfterSignIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage sends the broadcast only to this app. The referrer extra carries the code
        // "FRIEND7" after a "~" separator.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "invite~FRIEND7"));
        phone.settle(200);
        // Before sign-in, the code is only kept locally, and nothing has been sent yet.
        assertTrue(ReferrerReceiver.getPromoCode(app).contains("FRIEND7"));

        Store.User user = SettingsSupport.signIn();
        phone.open(null);
        // The referral is sent after sign-in and opening the app, and it shows up in the user's
        // data on the server.
        SettingsSupport.until(phone, 30000, () -> user.data.has("referral"));
        assertEquals("FRIEND7", user.data.get("referral").getAsString());
        // After the referral is sent, the kept code is cleared. The short wait allows for that
        // clearing to happen after the server update.
        SettingsSupport.until(phone, 2000, () -> ReferrerReceiver.getPromoCode(app).isEmpty());
        assertTrue(ReferrerReceiver.getPromoCode(app).isEmpty());
    }

    /** The main screen sets the daily preload alarm; when it fires, the sync service preloads and stops itself. */
    @Test
    public void dailyPreloadAlarmStartsSync() throws Exception {
        SettingsSupport.signIn();
        phone.open(null);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm daily = null;
        // Unlike BackgroundMoreTest's reminder helper, this loop keeps the last alarm aimed at
        // SyncService, not the first.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent target = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (target != null && SyncService.class.getName().equals(target.getComponent().getClassName())) daily = alarm;
        }
        assertNotNull(daily);
        // The alarm must repeat once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());

        Intent fired = shadowOf(daily.operation).getSavedIntent();
        // The service is started with the alarm's own intent, so it handles the same command the
        // alarm would send.
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class, fired).create().startCommand(0, 1);
        // the preload waits 2 to 17 s before each highlighted event it fetches (three here)
        SettingsSupport.until(phone, 120000, () -> shadowOf(sync.get()).isStoppedBySelf());
        // isStoppedBySelf is true only if the service called stopSelf when the preload finished.
        assertTrue(shadowOf(sync.get()).isStoppedBySelf());
    }
}
