/*
 * Runs background paths of the app against the stub servers under Robolectric. The paths are
 * location reporting, queued ghost-mode jobs, performance reminder alarms, the chat service's hub
 * connection, notification and shop checks, and the PDF file provider. Each test signs in through
 * SettingsSupport, starts the piece under test directly (a job, a service built with
 * Robolectric.buildService, or a receiver's onReceive), and then polls with SettingsSupport.until.
 * The polling is needed because the work ends on other threads. Tests read or change the shared
 * Servers.store() only while holding its lock, and they read alarms and notifications through
 * Robolectric shadows.
 */
package com.bravelin.jobs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.bravelin.Phone;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIMapsClient;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.map.PutGhostModeRequest;
import com.bravelin.apichat.signalr.ChatClient;
import com.bravelin.chat.ChatBadgeManager;
import com.bravelin.chat.ChatService;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.PutGhostModeJob;
import com.bravelin.bus.BusProvider;
import com.bravelin.db.realm.notifications.NotificationRealm;
import com.bravelin.db.realm.notifications.NotificationsDatabase;
import com.bravelin.notification.NotificationsScheduler;
import com.bravelin.session.Session;
import com.bravelin.shop.PointsManager;
import com.bravelin.tools.PDFHelper;
import com.bravelin.tools.alarm.AlarmBootSetter;
import com.bravelin.tools.alarm.NotifyService;
import com.bravelin.tracker.TrackerManager;
import com.bravelin.tracker.TrackerSaver;
import com.bravelin.tracker.db.data.TrackEntity;
import com.bravelin.view.activity.EventLineupActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.TransportEnum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;
import java.util.List;

import stubserver.Servers;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Background jobs not covered by BackgroundTest. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class BackgroundMoreTest {
    /**
     * Each test method gets its own Phone, and leave closes it afterwards.
     */
    private final Phone phone = new Phone();

    @After
    public void leave() {
        // As an @After method, this runs after every test, including failed ones, so no test
        // leaves the app open for the next.
        phone.close();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The maps server's last location of the user, or null. */
    private static JsonObject lastLocation(Store.User user) {
        // Locking on the store matches the other store accesses in these tests, so a reading never
        // sees a half-written change.
        synchronized (Servers.store()) {
            // The maps server files locations under the user's id as a string key, for example
            // "12" for id 12.
            JsonElement l = Servers.store().object("map_locations").get(String.valueOf(user.id));
            return l == null ? null : l.getAsJsonObject();
        }
    }

    /** The alarm whose operation starts NotifyService, or null. */
    private static ShadowAlarmManager.ScheduledAlarm reminder() {
        // This scans every scheduled alarm and returns the first whose PendingIntent targets
        // NotifyService by component class name. Alarms with no operation or no component are
        // skipped.
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent target = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (target != null && target.getComponent() != null && NotifyService.class.getName().equals(target.getComponent().getClassName()))
                return alarm;
        }
        return null;
    }

    /** A stored location report goes to the maps server as the user's last location; ghost mode is recorded there. */
    @Test
    public void locationReportedAndGhostModeRecorded() throws Exception {
        // Opening the app after sign-in gives the reporter a signed-in app to report for.
        Store.User user = SettingsSupport.signIn();
        phone.open(null);
        Location here = new Location("gps");
        here.setLatitude(52.3702);
        here.setLongitude(4.8952);
        here.setTime(System.currentTimeMillis());
        // The location is stored first, and report then sends the stored entries to the maps
        // server.
        TrackerSaver.save(TrackEntity.from(here, false));
        TrackerManager.instance().report();
        // The upload is asynchronous, so the test waits up to 10000 ms for a latitude to appear.
        SettingsSupport.until(phone, 10000, () -> lastLocation(user) != null && lastLocation(user).has("latitude"));
        JsonObject at = lastLocation(user);
        assertNotNull(at);
        // A delta of 1e-6 allows for rounding of the double on the way through JSON.
        assertEquals(52.3702, at.get("latitude").getAsDouble(), 1e-6);
        assertEquals(4.8952, at.get("longitude").getAsDouble(), 1e-6);
        // A plain location report files ghost mode as off, which makes the later switch to true
        // observable.
        assertFalse(at.get("ghost_mode").getAsBoolean());

        // as the map's ghost-mode switch queues it
        PutGhostModeRequest body = new PutGhostModeRequest();
        body.token = Session.instance().getToken();
        // The timestamp is in whole seconds: milliseconds divided by 1000.
        body.timestamp = System.currentTimeMillis() / 1000L;
        body.on = true;
        JobManagerProvider.getInstance().provide().addJobInBackground(new PutGhostModeJob(body));
        // A location record already exists from the first half of the test, so no null check is
        // needed while waiting for ghost_mode.
        SettingsSupport.until(phone, 10000, () -> lastLocation(user).get("ghost_mode").getAsBoolean());
        assertTrue(lastLocation(user).get("ghost_mode").getAsBoolean());
    }

    /**
     * Starring a performance sets its reminder 15 minutes before it starts; when the alarm fires the
     * notify service posts the reminder; after a reboot the alarm is set again from the selections.
     */
    @Test
    public void performanceReminderScheduledShownAndRearmedAtBoot() throws Exception {
        SettingsSupport.signIn();
        Performances.Performance performance = new Performances.Performance();
        performance.id = 5151;
        performance.event = 77;
        performance.name = "Night Owls";
        // start is now, cut to whole seconds, plus two hours, in milliseconds. For example, 1000.7
        // s becomes 1000 s, plus 7200 gives 8200 s, which is 8200000 ms. With no millisecond part,
        // the exact trigger-time check does not depend on whether the date format keeps
        // milliseconds.
        long start = (System.currentTimeMillis() / 1000 + 2 * 3600) * 1000;
        performance.start = APIClient.DateTimeFormat.format(new Date(start));
        performance.end = APIClient.DateTimeFormat.format(new Date(start + 3600 * 1000));
        // toggleStarPerformance returns true here, which the test takes as the performance now
        // being starred.
        assertTrue(EventLineupActivity.toggleStarPerformance(app(), performance, null, Session.instance().getId()));

        ShadowAlarmManager.ScheduledAlarm alarm = reminder();
        assertNotNull(alarm);
        // 15 minutes is 900000 ms, so a start of 8200000 ms expects a trigger at 7300000 ms.
        assertEquals(start - 15 * 60 * 1000, alarm.triggerAtTime);

        // The saved intent is what the alarm would deliver, so the service is started with it as
        // if the alarm fired.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(NotifyService.class, fired).create().startCommand(0, 1);
        phone.settle(200);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        for (Notification n : shadowOf(manager).getAllNotifications())
            if ("appic_3".equals(n.getChannelId())) shown = n;
        assertNotNull(shown);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Night Owls"));

        // a reboot loses the alarm; BOOT_COMPLETED sets it again
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        assertNull(reminder());
        // onReceive is called directly with BOOT_COMPLETED instead of sending a broadcast.
        new AlarmBootSetter().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(reminder());
        assertEquals(start - 15 * 60 * 1000, reminder().triggerAtTime);
    }

    /**
     * After sign-in (the login's SESSION action) the chat service connects the chat client to the hub,
     * which tells the user's chat partner "Online"; STOP disconnects it ("Offline"), START connects it again.
     */
    @Test
    public void chatServiceConnectsAndDisconnects() throws Exception {
        Store.User me = SettingsSupport.signIn();
        Store.User friend;
        synchronized (Servers.store()) {
            // Adding the friend and the chat under one lock makes them appear in the store
            // together. The chat makes the two users partners, so the friend is told about
            // presence changes.
            friend = Servers.store().addUser(AccountSupport.newEmail(), null, SettingsSupport.PASSWORD);
            ChatSupport.chat(me, friend, "Hi");
        }
        // Hub callbacks arrive on another thread while the test reads the list, so a copy-on-write
        // list is used.
        List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The partner connects over websockets as the friend, using a token the store issues for
        // the friend.
        HubConnection partner = HubConnectionBuilder.create(Phone.servers.get("api-chat") + "chat")
                .withTransport(TransportEnum.WEBSOCKETS)
                .withHeader("Authorization", "Token " + Servers.store().issueToken(friend)).build();
        partner.on("Online", arg -> heard.add("Online " + arg), JsonObject.class);
        partner.on("Offline", arg -> heard.add("Offline " + arg), JsonObject.class);
        // blockingAwait returns only once the partner is connected, so it is listening before the
        // app's client connects.
        partner.start().blockingAwait();
        try {
            phone.open(null);
            ServiceController<ChatService> service = Robolectric.buildService(ChatService.class,
                    ChatService.getSessionChangedChatServiceIntent(app())).create().startCommand(0, 1);
            // Both conditions are awaited, because the Online message and the connected flag can
            // change in either order.
            SettingsSupport.until(phone, 15000, () -> heard.size() >= 1 && ChatClient.instance().isConnected());
            assertTrue(heard.toString(), ChatClient.instance().isConnected());
            // The first event must be Online and must carry the signed-in user's uuid.
            assertTrue(heard.get(0), heard.get(0).startsWith("Online ") && heard.get(0).contains(me.uuid));

            // The same service controller is reused with a new intent and start id 2, as the
            // system would deliver a later command.
            service.withIntent(ChatService.getStopChatServiceIntent(app())).startCommand(0, 2);
            SettingsSupport.until(phone, 10000, () -> heard.size() >= 2 && !ChatClient.instance().isConnected());
            assertFalse(ChatClient.instance().isConnected());
            assertTrue(heard.get(1).startsWith("Offline "));

            service.withIntent(ChatService.getStartChatServiceIntent(app())).startCommand(0, 3);
            SettingsSupport.until(phone, 15000, () -> heard.size() >= 3);
            assertTrue(heard.get(2).startsWith("Online "));
            // A final STOP leaves the chat client disconnected when the test ends.
            service.withIntent(ChatService.getStopChatServiceIntent(app())).startCommand(0, 4);
        } finally {
            // The partner is stopped in finally, so a failed assertion does not leave its
            // connection open.
            partner.stop().blockingAwait();
        }
    }

    /** A notification the server files for the user reaches the notifications store through the scheduler's check. */
    @Test
    public void schedulerFetchesNewNotification() throws Exception {
        Store.User user = SettingsSupport.signIn();
        JsonObject sent = new JsonObject();
        sent.addProperty("id", 9101);
        sent.addProperty("verb", "Your ticket is ready");
        // The timestamp is written as "yyyy-MM-dd HH:mm:ss", the form the server's notifications
        // carry here.
        sent.addProperty("timestamp", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        sent.addProperty("unread", true);
        sent.add("actions", new com.google.gson.JsonArray());
        synchronized (Servers.store()) {
            // The user object is changed under the store's lock, so the server's notification list
            // is never read half-updated.
            user.notifications.add(sent);
        }
        new NotificationsScheduler(BusProvider.instance()).scheduleNotificationsChecker();
        // The list is fetched once and then polled, so the test relies on it reflecting rows
        // written later by the scheduler's check.
        List<NotificationRealm> stored = NotificationsDatabase.instance().getAdapterQuery(null);
        SettingsSupport.until(phone, 10000, () -> ids(stored).contains(9101));
        assertTrue(ids(stored).contains(9101));
    }

    /**
     * This copies only the ids so that contains can test for 9101 as an Integer.
     */
    private static List<Integer> ids(List<NotificationRealm> items) {
        List<Integer> ids = new java.util.ArrayList<>();
        for (NotificationRealm n : items) ids.add(n.id);
        return ids;
    }

    /** The points manager's check sets the shop badge from the server's count of new shop products. */
    @Test
    public void shopBadgeFromPointsCheck() throws Exception {
        SettingsSupport.signIn();
        JsonObject product = new JsonObject();
        product.addProperty("id", 8901);
        product.addProperty("title", "Festival shirt");
        product.addProperty("product_type", "merchandise");
        // created_at uses an ISO date with a zone offset, unlike the notification timestamp
        // format.
        product.addProperty("created_at", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()));
        synchronized (Servers.store()) {
            Servers.store().list("shop_products").add(product);
        }
        // getFromAPI only starts the check. The shop count is polled until it rises above zero.
        PointsManager.getInstance().getFromAPI();
        SettingsSupport.until(phone, 10000, () -> PointsManager.getState().getShopCount() > 0);
        assertTrue(PointsManager.getState().getShopCount() > 0);
    }

    /** An unread chat message on the chat server lights the chat badge once the open screen's chat connects. */
    @Test
    public void chatBadgeFromUnreadChat() throws Exception {
        Store.User me = SettingsSupport.signIn();
        synchronized (Servers.store()) {
            Store.User friend = Servers.store().addUser(AccountSupport.newEmail(), null, SettingsSupport.PASSWORD);
            ChatSupport.chat(me, friend, "Are you coming?");
        }
        // The badge is cleared first, so a count of exactly 1 can only come from this test's chat.
        ChatBadgeManager.instance().clear();
        phone.open(null);
        // the login's SESSION action connects the chat; the open screen fetches the badge once connected
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class,
                ChatService.getSessionChangedChatServiceIntent(app())).create().startCommand(0, 1);
        SettingsSupport.until(phone, 10000, () -> ChatBadgeManager.instance().getCount() == 1);
        // The chat is stopped before the final assertion, so the client does not stay connected
        // after the test.
        service.withIntent(ChatService.getStopChatServiceIntent(app())).startCommand(0, 2);
        assertEquals(1, ChatBadgeManager.instance().getCount());
    }

    /** A queued job whose server is unreachable is retried by the job queue and reaches the server once it answers. */
    @Test
    public void queuedJobRetriedUntilServerAnswers() throws Exception {
        Store.User user = SettingsSupport.signIn();
        String maps = APIMapsClient.getAbsoluteUrl();
        int closed;
        // Binding to port 0 gets a free port from the system. Closing the socket leaves nothing
        // listening there, so connections to it are refused.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        // Pointing the maps client at the closed port makes every attempt of the job fail.
        APIMapsClient.setAbsoluteUrl("http://localhost:" + closed + "/");
        try {
            PutGhostModeRequest body = new PutGhostModeRequest();
            body.token = Session.instance().getToken();
            body.timestamp = System.currentTimeMillis() / 1000L;
            body.on = true;
            JobManagerProvider.getInstance().provide().addJobInBackground(new PutGhostModeJob(body));
            // A condition that is never true makes until wait the full 2500 ms, which gives the
            // job time to fail while the server is unreachable.
            SettingsSupport.until(phone, 2500, () -> false);
            // Null proves that nothing reached the maps server. This relies on the freshly
            // signed-in user having no earlier location.
            assertNull(lastLocation(user));
        } finally {
            // The real address is restored in finally, so later requests and tests reach the stub
            // maps server again.
            APIMapsClient.setAbsoluteUrl(maps);
        }
        // The test waits up to 20 s for a retry after the address is restored, so the job must
        // read the address again on each attempt.
        SettingsSupport.until(phone, 20000, () -> lastLocation(user) != null);
        assertTrue(lastLocation(user).get("ghost_mode").getAsBoolean());
    }

    /** A downloaded ticket PDF is handed to other apps as a content link of the app's file provider, which resolves it to the file. */
    @Test
    public void fileProviderSharesDownloadedPdf() throws Exception {
        // The parent folder is created before writing, because the download location may not exist
        // yet in a fresh test environment.
        java.io.File file = PDFHelper.getFileToDownload("ticket-77.pdf");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), "%PDF-1.4 ticket".getBytes("UTF-8"));
        android.net.Uri uri = PDFHelper.getProviderUri(app(), file);
        assertEquals("content", uri.getScheme());
        // The authority is the package name plus ".provider".
        assertEquals(app().getPackageName() + ".provider", uri.getAuthority());
        // Querying the content link must give one row whose display name and size match the file
        // just written.
        try (android.database.Cursor found = app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(found.moveToFirst());
            assertEquals("ticket-77.pdf", found.getString(found.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), found.getLong(found.getColumnIndex(android.provider.OpenableColumns.SIZE)));
        }
    }
}
