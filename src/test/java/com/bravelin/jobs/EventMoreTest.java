package com.bravelin.jobs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.adapters.EventMediaRecyclerAdapter;
import com.bravelin.view.activity.EventChatsActivity;
import com.bravelin.view.activity.EventLineupActivity;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.EventMapActivity;
import com.bravelin.view.activity.EventMediaActivity;
import com.bravelin.view.activity.EventReviewAddActivity;
import com.bravelin.view.activity.EventReviewsActivity;
import com.bravelin.view.activity.EventVisitorsActivity;
import com.bravelin.view.activity.PreferencesMeetUpActivity;
import com.bravelin.view.widget.StarBarV2;
import com.bravelin.view.activity.EventTimetableActivity;
import com.bravelin.view.widget.timetable.PerformanceBlock;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubserver.Servers;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Events beyond the screens' links: what each screen shows from the server and what it records there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class, qualifiers = "w360dp-h1600dp")
public class EventMoreTest {
    private final Phone phone = new Phone();

    @After
    public void leave() {
        phone.close();
    }

    /** "I'm going" checks the user in (and shows the visitors); back on the event, the "going" button checks the user out on the server. */
    @Test
    public void goingThenCheckOut() throws Exception {
        Store.User u = EventMoreSupport.newUser("Otto");
        phone.open("beappic://event/102");
        assertTrue(WalletSupport.waitFor(phone, () -> EventSupport.find(R.id.going_button) != null));
        EventSupport.find(R.id.going_button).performClick();
        assertTrue(WalletSupport.waitFor(phone, () -> u.marks("going_events").contains("102") && phone.top() instanceof EventVisitorsActivity));
        phone.top().onBackPressed();
        phone.settle(1000);
        EventSupport.find(R.id.attending_button).performClick();
        assertTrue(WalletSupport.waitFor(phone, () -> !u.marks("going_events").contains("102")));
    }

    /** The line-up lists the event's performances; "Follow" on one likes it on the server. */
    @Test
    public void lineupListsPerformancesAndLikesOne() throws Exception {
        Store.User u = EventMoreSupport.newUser("Lena");
        Activity screen = phone.open("beappic://event/100/lineup");
        assertEquals(EventLineupActivity.class, screen.getClass());
        assertTrue(WalletSupport.waitForText(phone, "Kira Nova"));
        assertTrue(Phone.texts(screen).contains("DJ Lumen"));
        assertTrue(Phone.texts(screen).contains("23:00 - 01:00"));

        WalletSupport.inRow(screen, "Kira Nova", R.id.follow).performClick();
        assertTrue(WalletSupport.waitFor(phone, () -> u.marks("liked_performances").contains("1001")));
        assertFalse(u.marks("liked_performances").contains("1000"));
    }

    /** On the event screen, the line-up strip's act of two artists offers both to choose from. */
    @Test
    public void lineupStripOffersArtists() throws Exception {
        EventMoreSupport.newUser("Lars");
        String id = EventMoreSupport.eventCopy("100", 86400_000L, 2 * 86400_000L);
        JsonObject act = Servers.store().find("events", id).getAsJsonObject("performances").getAsJsonArray("areas").get(0)
                .getAsJsonObject().getAsJsonArray("performances").get(0).getAsJsonObject();
        act.add("artists", JsonParser.parseString("[{'id': 2000, 'name': 'Lumen', 'photo': 'https://img.example/a/1.jpg'},"
                + " {'id': 2001, 'name': 'Lux', 'photo': 'https://img.example/a/2.jpg'}]"));
        phone.open("beappic://event/" + id);
        assertTrue(WalletSupport.waitFor(phone, () -> SocialSupport.row(phone.top(), "DJ Lumen") != null));
        SocialSupport.tap(phone, SocialSupport.row(phone.top(), "DJ Lumen"));
        assertNotNull(WalletSupport.text(WalletSupport.dialog(), "Lux"));
    }

    /** The timetable lays the day's performances out as blocks. */
    @Test
    public void timetableShowsPerformanceBlocks() throws Exception {
        EventMoreSupport.newUser("Timo");
        Activity screen = phone.open("beappic://event/100/timetable");
        assertEquals(EventTimetableActivity.class, screen.getClass());
        assertTrue(WalletSupport.waitFor(phone, () -> EventSupport.find(R.id.events) != null
                && ((android.view.ViewGroup) EventSupport.find(R.id.events)).getChildCount() == 2));
        PerformanceBlock first = (PerformanceBlock) ((android.view.ViewGroup) EventSupport.find(R.id.events)).getChildAt(0);
        assertEquals("DJ Lumen", first.getPerformance().name);
    }

    /** Back on the timetable from the line-up (its menu), the day shows each performance once. */
    @Test
    public void timetableBlocksKeptAfterLineup() throws Exception {
        EventMoreSupport.newUser("Tess");
        Activity screen = phone.open("beappic://event/100/timetable");
        assertTrue(WalletSupport.waitFor(phone, () -> EventSupport.find(R.id.events) != null
                && ((android.view.ViewGroup) EventSupport.find(R.id.events)).getChildCount() == 2));
        android.view.ViewGroup events = (android.view.ViewGroup) EventSupport.find(R.id.events);
        SocialSupport.tap(phone, screen.findViewById(R.id.menu_lineup));
        assertTrue(WalletSupport.waitFor(phone, () -> phone.top() instanceof EventLineupActivity));
        phone.top().onBackPressed();
        assertTrue(WalletSupport.waitFor(phone, () -> phone.top() == screen));
        assertEquals(2, events.getChildCount());
    }

    /** An event without dates, with a map and one timetable day that has no day string, opens on its screen, with no date line. */
    @Test
    public void eventWithUndatedTimetableDayOpens() throws Exception {
        EventMoreSupport.newUser("Dora");
        String id = EventMoreSupport.eventCopy("100", 86400_000L, 2 * 86400_000L);
        JsonObject event = Servers.store().find("events", id);
        event.remove("start");
        event.remove("end");
        event.getAsJsonArray("timetable_days").get(0).getAsJsonObject().remove("day");
        phone.open("beappic://event/" + id);
        assertTrue(WalletSupport.waitForText(phone, "Night at the Harbour"));
        phone.settle(1000);
        assertEquals(EventMainActivity.class, phone.top().getClass());
        View screen = ((androidx.fragment.app.FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.form).requireView();
        assertFalse(screen.findViewById(R.id.time).isShown());
    }

    /** The map of an event that is on now opens on its first day when its second map day and timetable day have no times. */
    @Test
    @Config(shadows = EventMoreSupport.MarkerIcons.class)
    public void eventMapOpensWithUntimedSecondDay() throws Exception {
        EventMoreSupport.newUser("Milo");
        String id = EventMoreSupport.eventOnNow();
        JsonObject event = Servers.store().find("events", id);
        JsonObject mapDay = event.getAsJsonArray("event_map").get(0).getAsJsonObject().deepCopy();
        mapDay.remove("start");
        mapDay.remove("end");
        event.getAsJsonArray("event_map").add(mapDay);
        JsonObject untimed = new JsonObject();
        untimed.addProperty("day", mapDay.get("day").getAsString());
        event.getAsJsonArray("timetable_days").add(untimed);
        phone.open("beappic://event/" + id + "/map");
        assertTrue(WalletSupport.waitFor(phone, () -> phone.top() instanceof EventMapActivity));
        assertTrue(WalletSupport.waitForText(phone, "Bars"));
    }

    /**
     * The map of an event that is on now opens from a friend's group link, joins the group once confirmed,
     * shows the event's point groups, joins the friends' map socket, and ghost mode reaches the maps server.
     */
    @Test
    @Config(shadows = EventMoreSupport.MarkerIcons.class)
    public void eventMapJoinsFriendsSocketAndGoesGhost() throws Exception {
        Store.User u = EventMoreSupport.newUser("Mara");
        String id = EventMoreSupport.eventOnNow();
        Store.User tom = Servers.store().userByLogin("tom@example.org");
        JsonObject group = new JsonObject();
        group.addProperty("uuid", "group-" + id);
        group.addProperty("user_id", tom.id);
        group.addProperty("clicks", 0);
        synchronized (Servers.store()) {
            Servers.store().list("sharing_links").add(group);
        }
        phone.open("beappic://event/" + id + "/map?sharing_uuid=group-" + id);
        assertTrue(WalletSupport.waitFor(phone, () -> phone.top() instanceof EventMapActivity));
        assertTrue(WalletSupport.waitFor(phone, () -> WalletSupport.dialog() != null && WalletSupport.text(WalletSupport.dialog(), "Join the group?") != null));
        WalletSupport.dialog().findViewById(R.id.ok_button).performClick();
        assertTrue(WalletSupport.waitFor(phone, () -> u.marks("friends_groups").contains(tom.uuid)));
        assertTrue(WalletSupport.waitForText(phone, "Bars"));
        assertTrue(WalletSupport.waitFor(phone, () -> EventMoreSupport.mapLocation(u) != null));
        assertFalse(EventMoreSupport.mapLocation(u).get("ghost_mode").getAsBoolean());

        phone.top().findViewById(R.id.action_status).performClick();
        phone.settle(500);
        WalletSupport.dialog().findViewById(R.id.option_2).performClick();
        WalletSupport.dialog().findViewById(R.id.ok_button).performClick();
        assertTrue(WalletSupport.waitFor(phone, () -> EventMoreSupport.mapLocation(u).get("ghost_mode").getAsBoolean()));
    }

    /** The media screen lists the event's photo from the server; tapping it shows it in detail, and its heart records a like. */
    @Test
    public void mediaListsPhotoAndLikesIt() throws Exception {
        Store.User u = EventMoreSupport.newUser("Pia");
        phone.open("beappic://event/100/photos");
        Activity screen = phone.top();
        assertEquals(EventMediaActivity.class, screen.getClass());
        assertTrue(WalletSupport.waitFor(phone, () -> EventSupport.find(R.id.photo_container_1) != null));
        EventSupport.find(R.id.photo_container_1).performClick();
        assertTrue(WalletSupport.waitFor(phone, () -> EventSupport.find(R.id.heart) != null));
        EventMediaRecyclerAdapter photos = (EventMediaRecyclerAdapter) ((RecyclerView) EventSupport.find(R.id.recycler)).getAdapter();
        assertEquals(1, photos.getPhotos().size());
        assertEquals("https://img.example/photos/5000.jpg", photos.getPhotos().get(0).getPhoto());
        EventSupport.find(R.id.heart).performClick();
        assertTrue(WalletSupport.waitFor(phone, () -> u.marks("liked_photos").contains("5000")));
    }

    /** On a past event's media screen, a photo picked in the phone's gallery is uploaded to the event. */
    @Test
    public void pickedPhotoUploadedToPastEvent() throws Exception {
        Store.User u = EventMoreSupport.newUser("Uma");
        String id = EventMoreSupport.eventCopy("100", -10 * 86400_000L, -9 * 86400_000L);
        phone.open("beappic://event/" + id + "/photos");
        assertTrue(WalletSupport.waitFor(phone, () -> EventSupport.find(R.id.upload_button) != null));
        SocialSupport.tap(phone, EventSupport.find(R.id.upload_button));
        SocialSupport.tap(phone, WalletSupport.dialog().findViewById(R.id.option_2));
        phone.pick(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        assertTrue(WalletSupport.waitFor(phone, () -> !Servers.store().where("photos", "event_id", id).isEmpty()));
        assertEquals(String.valueOf(u.id), Servers.store().where("photos", "event_id", id).get(0).get("user_id").getAsString());
    }

    /** The reviews screen shows the server's reviews with their authors and ratings, newest first; sorted by rating, the best first. */
    @Test
    public void reviewsShowServerReview() throws Exception {
        EventMoreSupport.newUser("Rea");
        String id = EventMoreSupport.eventCopy("102", -10 * 86400_000L, -9 * 86400_000L);
        EventMoreSupport.review(id, 2, "Great sound, long queues.", 8, "2030-06-16T10:00:00Z");
        EventMoreSupport.review(id, 1, "Too crowded.", 6, "2030-06-17T10:00:00Z");
        phone.open("beappic://event/" + id + "/reviews");
        assertEquals(EventReviewsActivity.class, phone.top().getClass());
        assertTrue(WalletSupport.waitForText(phone, "Great sound, long queues."));
        List<String> texts = Phone.texts(phone.top());
        assertTrue(texts.contains("Tom Visser"));
        assertTrue(texts.contains("7.0/10"));
        assertTrue(texts.indexOf("Too crowded.") < texts.indexOf("Great sound, long queues."));

        EventSupport.find(R.id.item_sort).performClick();
        phone.settle(500);
        WalletSupport.dialog().findViewById(R.id.option_1).performClick();
        assertTrue(WalletSupport.waitFor(phone, () -> Phone.texts(phone.top()).indexOf("Great sound, long queues.") < Phone.texts(phone.top()).indexOf("Too crowded.")));
    }

    /**
     * A review written on a past event's reviews screen is saved on the server with its ratings and
     * text; closing the editor's confirmation, its result brings the reviews screen back with the review.
     */
    @Test
    public void reviewAddedToPastEvent() throws Exception {
        Store.User u = EventMoreSupport.newUser("Rob");
        String id = EventMoreSupport.eventCopy("99", -10 * 86400_000L, -9 * 86400_000L);
        phone.open("beappic://event/" + id + "/reviews");
        phone.top().findViewById(R.id.review_add_button).performClick();
        assertTrue(WalletSupport.waitFor(phone, () -> phone.top() instanceof EventReviewAddActivity));
        Activity add = phone.top();
        ((StarBarV2) add.findViewById(R.id.page_0_rating)).setRating(4);
        ((TextView) add.findViewById(R.id.review_text)).setText("Good night out.");
        SocialSupport.tap(phone, add.findViewById(R.id.action_send));
        assertTrue(WalletSupport.waitFor(phone, () -> !EventMoreSupport.reviews(id, u).isEmpty()));
        JsonObject review = EventMoreSupport.reviews(id, u).get(0);
        assertEquals("Good night out.", review.get("comment").getAsString());
        assertEquals(4f, review.getAsJsonObject("ratings").get("recommend").getAsFloat(), 0f);
        assertTrue(WalletSupport.waitFor(phone, () -> add.findViewById(R.id.action_close).isShown()));
        SocialSupport.tap(phone, add.findViewById(R.id.action_close));
        assertTrue(WalletSupport.waitFor(phone, () -> phone.top() instanceof EventReviewsActivity && Phone.texts(phone.top()).contains("Good night out.")));
    }

    /** Another user going to the event shows among its visitors; with meet-up on for both, asking them to meet up reaches the server. */
    @Test
    public void visitorsShowAnotherUserGoing() throws Exception {
        Store.User other = WalletSupport.signIn("Vera");
        Store.User me = SocialSupport.other("Vic", "Mol");
        String id = EventMoreSupport.eventCopy("100", 86400_000L, 2 * 86400_000L);
        for (Store.User u : new Store.User[]{other, me}) {
            u.marks("going_events").add(id);
            assertEquals(200, SocialSupport.call(u, "POST", "/rest-api/v1/users/me/profile_preferences",
                    "{\"privacy\": {\"show_my_check_ins_in_visitors\": true}, \"meet_up_preferences\": {\"is_enabled\": true}}"));
        }
        EventSupport.signIn(me.email(), "secret");
        phone.open("beappic://event/" + id + "/visitors");
        assertEquals(EventVisitorsActivity.class, phone.top().getClass());
        assertTrue(WalletSupport.waitForText(phone, "Vera Tester"));

        SocialSupport.tap(phone, WalletSupport.inRow(phone.top(), "Vera Tester", R.id.checkin_button));
        assertTrue(WalletSupport.waitFor(phone, () -> me.marks("meet_up_requests").contains(String.valueOf(other.id))));
    }

    /** The meet-up settings turn meet-up on on the server for an account whose meet-up group is still null there. */
    @Test
    public void meetUpSettingsSavedWithoutServerGroup() throws Exception {
        Store.User u = EventMoreSupport.newUser("Mira");
        synchronized (Servers.store()) {
            u.info.getAsJsonObject("settings").add("meet_up_preferences", JsonNull.INSTANCE);
        }
        phone.open("beappic://meet-up-preferences");
        Activity screen = AccountSupport.awaitScreen(phone, PreferencesMeetUpActivity.class);
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_refresh);
        assertTrue(WalletSupport.waitFor(phone, () -> !swipe.isRefreshing()));
        SocialSupport.tap(phone, screen.findViewById(R.id.perf_meet_up_meet_up));
        assertTrue(WalletSupport.waitFor(phone, () -> {
            synchronized (Servers.store()) {
                JsonElement m = u.info.getAsJsonObject("settings").get("meet_up_preferences");
                return m.isJsonObject() && m.getAsJsonObject().has("is_enabled") && m.getAsJsonObject().get("is_enabled").getAsBoolean();
            }
        }));
    }

    /** The event's chats list the server's public chat of the event with its last message. */
    @Test
    public void eventChatsListServerChat() throws Exception {
        EventMoreSupport.newUser("Cleo");
        phone.open("beappic://event/100/chat");
        assertEquals(EventChatsActivity.class, phone.top().getClass());
        assertTrue(WalletSupport.waitForText(phone, "Tom: Who is going?"));
        assertTrue(Phone.texts(phone.top()).contains("Night at the Harbour"));
    }

    /**
     * "share" on the event opens the invite sheet listing the user's friends; tapping a friend invites them (the
     * friend is told), and its share button makes a share link on the server.
     */
    @Test
    public void shareListsFriendsAndMakesLink() throws Exception {
        Store.User friend = WalletSupport.signIn("Fay");
        Store.User u = EventMoreSupport.newUser("Sam");
        u.marks("followed_profiles").add(String.valueOf(friend.id));
        phone.open("beappic://event/100/share");
        assertTrue(WalletSupport.waitFor(phone, () -> WalletSupport.dialog() != null && WalletSupport.text(WalletSupport.dialog(), "Fay") != null));
        View row = WalletSupport.text(WalletSupport.dialog(), "Fay");
        while (row.getId() != R.id.item) row = (View) row.getParent();
        row.performClick();
        assertTrue(WalletSupport.waitFor(phone, () -> u.marks("invited:event:100").contains(friend.uuid) && !friend.notifications.isEmpty()));
        assertEquals("beappic://event/100", friend.notifications.get(0).get("deeplink").getAsString());
        assertTrue(WalletSupport.waitFor(phone, () -> EventMoreSupport.shareLink(u) != null));
        JsonObject invite = EventMoreSupport.shareLink(u);
        assertEquals(friend.id, invite.get("profile_id").getAsInt());
        WalletSupport.dialog().findViewById(R.id.share_link_button).performClick();
        assertTrue(WalletSupport.waitFor(phone, () -> EventMoreSupport.shareLink(u) != invite));
        assertEquals("event", EventMoreSupport.shareLink(u).get("sharing_context").getAsString());
        assertEquals("100", EventMoreSupport.shareLink(u).get("object_id").getAsString());
    }
}
