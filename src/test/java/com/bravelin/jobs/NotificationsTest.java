/*
 * Drives the notification centre and the notification preferences screen under Robolectric against
 * a stub server whose stored objects the test reads and edits directly. Each test signs in, seeds
 * server state through REST calls or direct JSON edits, and starts a screen on a Phone. It then
 * taps views and polls with SocialSupport.until until the app's asynchronous work shows up on
 * screen or in the store. The assertions check both what the UI shows and what the server
 * recorded.
 */
package com.bravelin.jobs;

import android.app.Activity;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.view.activity.NotificationsActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PreferencesNotificationsActivity;
import com.bravelin.view.dialog.PageNotificationSettingsDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The notification centre and the push-notification settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class NotificationsTest {
    /**
     * Follows by others show in the centre with the actor's name; opening one marks it read on the
     * server and opens the follower's page; deleting one deletes it on the server; an action button
     * runs its action on the server.
     */
    @Test
    public void centreOpensAndDeletes() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Store.User tom = SocialSupport.other("Tom", "Visser");
        Store.User ann = SocialSupport.other("Ann", "Dekker");
        // Each follow by another user creates one notification for me. The later steps assume
        // index 0 of me.notifications is Tom's, and that it stays at index 0 after Ann's is
        // deleted.
        assertEquals(200, SocialSupport.call(tom, "POST", "/rest-api/v1/community/pages/" + me.uuid + "/follow", null));
        assertEquals(200, SocialSupport.call(ann, "POST", "/rest-api/v1/community/pages/" + me.uuid + "/follow", null));
        JsonObject followBack = new JsonObject();
        followBack.addProperty("name", "Follow back");
        followBack.addProperty("key", "follow");
        // The action is added to the stored notification before the screen starts, so the app's
        // first fetch already carries it. Its "name" is the button label looked up in Tom's row
        // further down. The server is expected to record action_status "Followed" once the action
        // runs.
        me.notifications.get(0).getAsJsonArray("actions").add(followBack);
        Phone phone = new Phone();
        Activity screen = SocialSupport.start(phone, NotificationsActivity.getStartIntent(RuntimeEnvironment.getApplication()));
        // Ann's row being present shows that the list has loaded, so the rows below can be looked
        // up.
        assertTrue(SocialSupport.until(phone, () -> SocialSupport.row(screen, "Ann Dekker started following you") != null));

        SocialSupport.tap(phone, SocialSupport.row(screen, "Tom Visser started following you").findViewById(R.id.item));
        // Index 0 is Tom's notification, so this waits for the open to mark it read on the server.
        assertTrue(SocialSupport.until(phone, () -> !me.notifications.get(0).get("unread").getAsBoolean()));
        assertTrue(SocialSupport.until(phone, () -> phone.top() instanceof PageActivity && Phone.texts(phone.top()).contains("Tom Visser")));
        // Closing the follower's page brings the centre back to the top, so the remaining taps
        // reach `screen`.
        phone.top().finish();

        SocialSupport.tap(phone, SocialSupport.row(screen, "Ann Dekker started following you").findViewById(R.id.delete_button));
        // Deleting needs confirmation in a dialog. Nothing is deleted on the server until OK is
        // tapped.
        SocialSupport.tap(phone, ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
        // A size of 1, not 0, shows that only one notification was removed. The null row check
        // then shows the list dropped it without being reopened.
        assertTrue(SocialSupport.until(phone, () -> me.notifications.size() == 1));
        assertNull(SocialSupport.row(screen, "Ann Dekker started following you"));

        // The action button is located by its label inside Tom's row.
        SocialSupport.tap(phone, WalletSupport.text(SocialSupport.row(screen, "Tom Visser started following you"), "Follow back"));
        // Waiting for the key to exist comes first, because get would return null before the
        // server has run the action.
        assertTrue(SocialSupport.until(phone, () -> me.notifications.get(0).has("action_status")));
        assertEquals("Followed", me.notifications.get(0).get("action_status").getAsString());
    }

    /** The settings list the pages I follow, a page's row opens its notification settings; turning community pushes off saves it on the server. */
    @Test
    public void pushSettingsSave() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Store.User tom = SocialSupport.other("Tom", "Visser");
        // Following Tom's page is what gives the settings a row for it.
        assertEquals(200, SocialSupport.call(me, "POST", "/rest-api/v1/community/pages/" + tom.uuid + "/follow", null));
        Phone phone = new Phone();
        Activity screen = SocialSupport.start(phone, PreferencesNotificationsActivity.getStartIntent(RuntimeEnvironment.getApplication()));
        // Both the followed page's row and the community push switch must be rendered before
        // anything is tapped.
        assertTrue(SocialSupport.until(phone, () -> SocialSupport.row(screen, "Tom Visser") != null
                && screen.findViewById(R.id.category_push_society) != null));
        // `push` is the stored settings object itself, so the later reads see whatever the server
        // writes into it after the toggle.
        JsonObject push = me.info.getAsJsonObject("settings").getAsJsonObject("push_notifications");
        // Community pushes start on, so one tap on the category turns them off.
        assertTrue(push.get("society").getAsBoolean());

        SocialSupport.tap(phone, SocialSupport.row(screen, "Tom Visser"));
        assertTrue(SocialSupport.until(phone, () -> ShadowDialog.getLatestDialog() instanceof PageNotificationSettingsDialog));
        // The page dialog is only checked for its type and then closed, leaving that page's
        // settings untouched.
        ShadowDialog.getLatestDialog().dismiss();

        SocialSupport.tap(phone, screen.findViewById(R.id.category_push_society));
        assertTrue(SocialSupport.until(phone, () -> !push.get("society").getAsBoolean()));
        // "events" staying true shows that the toggle changed only the "society" key.
        assertTrue(push.get("events").getAsBoolean());
    }
}
