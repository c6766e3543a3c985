/*
 * Drives the community screens under Robolectric against the stub servers: pages, posts, the feed,
 * and the signed-in user's own page, links and photos. Each test signs in through SocialSupport,
 * seeds data through SocialSupport or directly into the store, and opens a screen by intent or
 * through phone.open. It then taps views and polls with SocialSupport.until until the store or the
 * screen shows the result. The stub store is also touched by the server while a test runs, so
 * reads of the photos list are done while holding the store's lock.
 */
package com.bravelin.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.view.activity.FeedActivity;
import com.bravelin.view.activity.PageBiographyActivity;
import com.bravelin.view.activity.PagePhotosActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PageSocialsActivity;
import com.bravelin.view.activity.PostActivity;
import com.bravelin.view.dialog.PageNotificationSettingsDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import stubserver.Servers;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Pages, posts, the post wizard, the community feed and the own profile. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class CommunityTest {
    /**
     * Another user's page shows them; Follow follows, and its settings sheet
     * saves the page's notifications (upcoming events turned on at the 20 km default). A venue's page lists its events.
     */
    @Test
    public void pageFollowWithNotificationSettings() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Store.User tom = SocialSupport.other("Tom", "Visser");
        Phone phone = new Phone();
        // The page is opened by the other user's uuid, so it must be the page stub the server
        // keeps for that user.
        Activity screen = SocialSupport.start(phone, PageActivity.getStartIntent(RuntimeEnvironment.getApplication(), tom.uuid));
        assertTrue(Phone.texts(screen).contains("Tom Visser"));

        SocialSupport.tap(phone, screen.findViewById(R.id.follow));
        // Follow does not follow at once. It opens the notification settings sheet, which the next
        // assertion checks by its type.
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings instanceof PageNotificationSettingsDialog);
        // Only upcoming events is switched on. No distance is chosen, so the saved value of 20
        // comes from the sheet's default.
        SocialSupport.tap(phone, settings.findViewById(R.id.upcoming_events));
        SocialSupport.tap(phone, settings.findViewById(R.id.ok_button));

        // The whole chain is checked in order, because the page_notifications object and the entry
        // for this page exist only once the save has arrived.
        assertTrue(SocialSupport.until(phone, () -> me.data.has("page_notifications")
                && me.data.getAsJsonObject("page_notifications").has(tom.uuid)
                && me.data.getAsJsonObject("page_notifications").getAsJsonObject(tom.uuid).get("upcoming_events_distance_km").getAsDouble() == 20));
        // No wait is needed here, because following was saved before the notification settings the
        // poll above waited for.
        assertTrue(me.marks("followed_pages").contains(tom.uuid));
        assertTrue(Phone.texts(screen).contains("Following"));

        // This page id is fixed and is not created by the test, so its events must come from data
        // the store already holds.
        Activity venue = SocialSupport.start(phone, PageActivity.getStartIntent(RuntimeEnvironment.getApplication(), "5a0f0000-0010-4000-8000-000000000010"));
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(venue).contains("Jazz in the Cellar")));
    }

    /** A post opens with its text; Like and a comment reach the server, and the comment shows under the post. */
    @Test
    public void postLikeAndComment() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Store.User tom = SocialSupport.other("Tom", "Visser");
        String post = SocialSupport.post(tom, "Who is going to the festival?");
        Phone phone = new Phone();
        // The second start argument is null.
        Activity screen = SocialSupport.start(phone, PostActivity.getStartIntent(RuntimeEnvironment.getApplication(), post, null));
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(screen).contains("Who is going to the festival?")));

        SocialSupport.tap(phone, screen.findViewById(R.id.like));
        // Liking is checked only on the server side, through the user's liked_posts marks.
        assertTrue(SocialSupport.until(phone, () -> me.marks("liked_posts").contains(post)));

        ((EditText) screen.findViewById(R.id.text_container).findViewById(R.id.text)).setText("Me, see you there");
        SocialSupport.tap(phone, screen.findViewById(R.id.action_send));
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(screen).contains("Me, see you there")));
        // get(0) takes the first comment stored for the post, which is this one because the post
        // was new and had none.
        JsonObject comment = Servers.store().where("comments", "post_uuid", post).get(0);
        assertEquals("Me, see you there", comment.get("text").getAsString());
        assertEquals(me.uuid, comment.get("created_by_uuid").getAsString());
    }

    /** The community feed shows the newest posts with their authors, and the pages I follow that posted. */
    @Test
    public void feedShowsPosts() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Store.User noor = SocialSupport.other("Noor", "Bakker");
        // The follow is made directly on the server with a 200 response, so the feed already knows
        // the followed page when it first loads.
        assertEquals(200, SocialSupport.call(me, "POST", "/rest-api/v1/community/pages/" + noor.uuid + "/follow", null));
        SocialSupport.post(noor, "Tickets for Saturday, anyone?");
        Phone phone = new Phone();
        Activity screen = SocialSupport.start(phone, FeedActivity.getStartIntent(RuntimeEnvironment.getApplication(), false));
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(screen).contains("Tickets for Saturday, anyone?")));
        // the active pages strip above the posts, and the post's author
        assertEquals(2, Collections.frequency(Phone.texts(screen), "Noor Bakker"));
    }

    /**
     * My own page's settings sheet leads to the biography editor, which saves my tag line on the
     * server; my page comes back and stays.
     */
    @Test
    public void editBiography() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Phone phone = new Phone();
        // Opening the signed-in user's own page through a link shows the settings sheet behind the
        // follow button, not a follow action.
        Activity screen = phone.open("beappic://page/" + me.uuid);
        assertTrue(Phone.texts(screen).contains("Mia Stone"));
        SocialSupport.tap(phone, screen.findViewById(R.id.follow));
        SocialSupport.tap(phone, ShadowDialog.getLatestDialog().findViewById(R.id.action_bio));
        Activity editor = phone.top();
        // action_bio must have opened the biography editor on top.
        assertTrue(editor instanceof PageBiographyActivity);
        ((EditText) editor.findViewById(R.id.description)).setText("Techno and early mornings");
        SocialSupport.tap(phone, editor.findViewById(R.id.ok));
        // The tag line is read from the user's data on the server, not from the screen.
        assertTrue(SocialSupport.until(phone, () -> "Techno and early mornings".equals(me.str("tag_line"))));
        // my page, shown anew for its changed description, stays
        assertTrue(SocialSupport.until(phone, () -> phone.top() instanceof PageActivity && phone.top() != screen));
        Activity page = phone.top();
        // The page is given up to 3000 ms to be replaced. The next line fails if anything took its
        // place in that time.
        phone.await(3000, () -> phone.top() != page);
        assertSame(page, phone.top());
    }

    /**
     * My social links from their link; a web page that is no web address is refused with a readable
     * message under its row, and a real one is saved on the server.
     */
    @Test
    public void editSocials() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Phone phone = new Phone();
        Activity screen = phone.open("beappic://me/socials");
        assertTrue(screen instanceof PageSocialsActivity);
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // The rows fill in asynchronously, and row 0 is the web page row.
        assertTrue(SocialSupport.until(phone, () -> rows.getChildCount() > 0)); // the web page first
        ((EditText) rows.getChildAt(0).findViewById(R.id.text)).setText("not a web address");
        SocialSupport.tap(phone, screen.findViewById(R.id.ok));
        // getText may return a CharSequence that is not a String, so it is turned into a String
        // before the compare.
        assertTrue(SocialSupport.until(phone, () -> "Enter a valid URL.".equals(String.valueOf(
                ((TextView) rows.getChildAt(0).findViewById(R.id.text_error_text)).getText()))));

        ((EditText) rows.getChildAt(0).findViewById(R.id.text)).setText("https://mia.example");
        SocialSupport.tap(phone, screen.findViewById(R.id.ok));
        assertTrue(SocialSupport.until(phone, () -> me.data.getAsJsonObject("socials").has("web_page")));
        assertEquals("https://mia.example", me.data.getAsJsonObject("socials").get("web_page").getAsString());
        // After a valid save the socials screen closes.
        assertTrue(SocialSupport.until(phone, () -> phone.top() != screen));
    }

    /**
     * My profile photos list; removing the main one deletes it on the server and the next one becomes
     * my photo; a photo picked in the phone's gallery is uploaded as one more.
     */
    @Test
    public void removeMainProfilePhotoAndUploadOne() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        // The two photos sit at positions 0 and 1, and the first is made the profile photo on the
        // next line.
        JsonObject first = profilePhoto(me, 0), second = profilePhoto(me, 1);
        me.info.addProperty("profile_photo", first.get("photo").getAsString());
        Phone phone = new Phone();
        Activity screen = phone.open("beappic://me/photos");
        assertTrue(screen instanceof PagePhotosActivity);
        RecyclerView photos = screen.findViewById(R.id.recycler);
        // Three children are expected: the two photos and the upload button.
        assertTrue(SocialSupport.until(phone, () -> photos.getChildCount() == 3)); // two photos and the upload button
        assertTrue(Phone.texts(screen).contains("Default"));

        // The close button on the first child removes the main photo.
        SocialSupport.tap(phone, photos.getChildAt(0).findViewById(R.id.close));
        // The lookup holds the store's lock, since server threads change the photos list while the
        // test polls.
        assertTrue(SocialSupport.until(phone, () -> { synchronized (Servers.store()) { return Servers.store().find("photos", first.get("id").getAsString()) == null; } }));
        // After the main photo is gone, the server must move the profile photo to the second one's
        // address.
        assertTrue(SocialSupport.until(phone, () -> second.get("photo").getAsString().equals(me.str("profile_photo"))));
        // Two children remain: one photo and the upload button.
        assertEquals(2, photos.getChildCount());

        SocialSupport.tap(phone, screen.findViewById(R.id.upload_button));
        // option_2 in the upload sheet is the gallery choice, and the next line answers the pick
        // with a 640x480 bitmap.
        SocialSupport.tap(phone, ShadowDialog.getLatestDialog().findViewById(R.id.option_2));
        phone.pick(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        // The count goes back to 2: the remaining photo plus the new upload.
        assertTrue(SocialSupport.until(phone, () -> { synchronized (Servers.store()) { return Servers.store().where("photos", "user_id", String.valueOf(me.id)).size() == 2; } }));
        assertTrue(SocialSupport.until(phone, () -> photos.getChildCount() == 3));
    }

    /** A profile photo of user at position, as the server stores an upload. */
    private static JsonObject profilePhoto(Store.User user, int position) {
        // The record mimics an upload: its id comes from the store's counter, and every size field
        // points at the same address built from that id. For example, id 7 gives
        // ".../media/photos/7.jpg" for all five fields.
        JsonObject photo = new JsonObject();
        int id = Servers.store().nextId();
        String url = Phone.servers.get("api") + "media/photos/" + id + ".jpg";
        photo.addProperty("id", id);
        photo.addProperty("user_id", user.id);
        photo.addProperty("kind", "profile");
        photo.addProperty("position", position);
        for (String size : new String[]{"photo", "thumbnail", "medium", "standard", "url"}) photo.addProperty(size, url);
        Servers.store().list("photos").add(photo);
        return photo;
    }
}
