/*
 * Drives the chat screens of the app under Robolectric against the stub servers. Each test signs
 * in a user and adds other users through SocialSupport, then seeds chats into the store with
 * ChatSupport. It starts one chat activity and taps its views. Because the server answers
 * asynchronously, every check of the store or screen after an action is polled with
 * SocialSupport.until rather than read at once. The conversation test also connects a second user
 * over the hub, so both directions of live messaging are covered.
 */
package com.bravelin.jobs;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.view.activity.chat.ChatActivity;
import com.bravelin.view.activity.chat.ChatAddActivity;
import com.bravelin.view.activity.chat.ChatRenameActivity;
import com.bravelin.view.activity.chat.ChatUsersActivity;
import com.bravelin.view.activity.chat.ChatsActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Servers;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The chat inbox, a conversation over the chat hub, new chats, renaming and members. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class ChatTest {
    /** The inbox lists my chats with their last message and unread count; muting and leaving reach the chat server. */
    @Test
    public void inboxMuteAndLeave() throws Exception {
        // The signed-in user must exist before any chat that names them is seeded.
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Store.User tom = SocialSupport.other("Tom", "Visser");
        Store.User ann = SocialSupport.other("Ann", "Dekker");
        String chat = ChatSupport.chat(me, tom, "Hi Mia");
        // In the group the signed-in user is a member but not its admin, which is the case the
        // leave action below applies to.
        String group = ChatSupport.group("Weekend trip", ann, me, tom);
        Phone phone = new Phone();
        Activity screen = SocialSupport.start(phone, ChatsActivity.getStartIntent(RuntimeEnvironment.getApplication()));
        // The wait is on the group row only. The one-to-one row is read next without waiting, so
        // both rows must already be present once the group row is.
        assertTrue(SocialSupport.until(phone, () -> SocialSupport.row(screen, "Weekend trip") != null));
        View row = SocialSupport.row(screen, "Tom Visser");
        // The inbox shows the last message as the sender's first name, a colon and the text.
        assertTrue(Phone.texts(screen).contains("Tom: Hi Mia"));
        // The only message in this chat came from the other user, so the unread badge must be
        // showing.
        assertEquals(View.VISIBLE, row.findViewById(R.id.badge).getVisibility());

        SocialSupport.tap(phone, row.findViewById(R.id.more_button));
        // muting_option_off is the option in the sheet that the more button opens, and it sends
        // the mute.
        SocialSupport.tap(phone, ShadowDialog.getLatestDialog().findViewById(R.id.muting_option_off));
        // The muted object is taken once, before the server has acted. The poll below passes only
        // if the server updates this same object in place.
        JsonObject muted = Servers.store().find("chats", chat).getAsJsonObject("muted");
        assertTrue(SocialSupport.until(phone, () -> muted.has(me.uuid) && muted.get(me.uuid).getAsInt() == 1));
        // The muted icon is read at once, after the server has confirmed the mute.
        assertEquals(View.VISIBLE, SocialSupport.row(screen, "Tom Visser").findViewById(R.id.muted).getVisibility());

        SocialSupport.tap(phone, SocialSupport.row(screen, "Weekend trip").findViewById(R.id.delete_button));
        // ok_button confirms the leave dialog opened by the delete button.
        SocialSupport.tap(phone, ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
        JsonArray members = Servers.store().find("chats", group).getAsJsonArray("users");
        // As with muted, this array is fetched once and rechecked, so the removal must happen in
        // the store's own array.
        assertTrue(SocialSupport.until(phone, () -> !members.contains(new JsonPrimitive(me.uuid))));
        assertNull(SocialSupport.row(screen, "Weekend trip"));
    }

    /**
     * A conversation between the app (Mia) and Tom on his own hub connection: the history shows,
     * Tom's new message arrives and is marked read, Mia's message reaches Tom; a reply picked from his
     * message's options quotes it, and an @mention picked from the suggestions is sent as his tag.
     */
    @Test
    public void conversationOverTheHub() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Store.User tom = SocialSupport.other("Tom", "Visser");
        String chat = ChatSupport.chat(me, tom, "Hi Mia");
        Phone phone = new Phone();
        // The other user's hub connection is opened before the chat screen starts and is closed by
        // try-with-resources even when an assertion fails.
        try (ChatSupport.Hub tomsPhone = new ChatSupport.Hub(tom)) {
            Activity screen = SocialSupport.start(phone, ChatActivity.getStartIntent(RuntimeEnvironment.getApplication(), chat));
            assertTrue(SocialSupport.until(phone, () -> Phone.texts(screen).contains("Hi Mia")));
            assertTrue(Phone.texts(screen).contains("Tom Visser"));

            // The other user sends through the hub, not the store, so the app must receive it
            // live.
            tomsPhone.invoke("Send", chat, "t", "Are you coming tonight?");
            assertTrue(SocialSupport.until(phone, () -> Phone.texts(screen).contains("Are you coming tonight?")));
            // Showing the new message is not enough: the app must also mark it read, which the hub
            // reports to the sender as a Read call carrying the signed-in user's id.
            assertTrue(SocialSupport.until(phone, () -> tomsPhone.heard("Read", me.uuid)));

            ((EditText) screen.findViewById(R.id.text)).setText("Yes, see you there");
            SocialSupport.tap(phone, screen.findViewById(R.id.action_send));
            // The app's own message must reach the other user as a Message call on his connection.
            assertTrue(SocialSupport.until(phone, () -> tomsPhone.heard("Message", "Yes, see you there")));
            assertTrue(Phone.texts(screen).contains("Yes, see you there"));

            // Tapping the other user's message opens its options, and option_1 starts a reply that
            // quotes it.
            SocialSupport.tap(phone, SocialSupport.row(screen, "Are you coming tonight?"));
            SocialSupport.tap(phone, ShadowDialog.getLatestDialog().findViewById(R.id.option_1));
            EditText text = screen.findViewById(R.id.text);
            // The caret is moved to the start so that the mention is typed before any text already
            // in the field.
            text.setSelection(0);
            text.getText().insert(0, "@Tom");
            assertTrue(SocialSupport.until(phone, () -> EventSupport.find(R.id.item_autocomplete) != null));
            // The autocomplete item is found outside the activity's view tree through
            // EventSupport, since the suggestions are not looked up under the screen.
            SocialSupport.tap(phone, EventSupport.find(R.id.item_autocomplete));
            text.getText().append("see you");
            SocialSupport.tap(phone, screen.findViewById(R.id.action_send));
            JsonArray messages = Servers.store().find("chats", chat).getAsJsonArray("messages");
            // Four messages are expected: the seeded one, the hub message, the app's plain message
            // and this reply. Index 3 is therefore the reply.
            assertTrue(SocialSupport.until(phone, () -> messages.size() == 4));
            JsonObject reply = messages.get(3).getAsJsonObject();
            // The picked mention is stored as the user's uuid in angle brackets, followed by the
            // appended text.
            assertEquals("<" + tom.uuid + "> see you", reply.get("t").getAsString());
            assertEquals("Are you coming tonight?", reply.getAsJsonObject("q").get("t").getAsString());
        }
    }

    /** A new group chat is made on the server with me as its admin and opens (I joined it); renaming it renames it on the chat server. */
    @Test
    public void newGroupAndRename() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Phone phone = new Phone();
        // The add screen is started with no extra argument, and then the group name is typed.
        Activity screen = SocialSupport.start(phone, ChatAddActivity.getStartIntent(RuntimeEnvironment.getApplication(), null));
        ((EditText) screen.findViewById(R.id.text)).setText("Friday drinks");
        SocialSupport.tap(phone, screen.findViewById(R.id.next));
        // Success needs both conditions: the chat screen is on top and it shows the join notice.
        assertTrue(SocialSupport.until(phone, () -> phone.top() instanceof ChatActivity && Phone.texts(phone.top()).contains("You joined the chat")));
        // The new chat is found in the store by its name, and its id is then used to open the
        // rename screen.
        JsonObject chat = Servers.store().where("chats", "name", "Friday drinks").get(0);
        assertEquals(me.uuid, chat.get("external_admin_id").getAsString());

        screen = SocialSupport.start(phone, ChatRenameActivity.getStartIntent(RuntimeEnvironment.getApplication(), chat.get("id").getAsString(), "Friday drinks"));
        EditText name = screen.findViewById(R.id.text);
        name.setText("Saturday drinks");
        SocialSupport.tap(phone, screen.findViewById(R.id.next));
        // chat is the store's own object, so the polled name changes once the server renames it in
        // place.
        assertTrue(SocialSupport.until(phone, () -> "Saturday drinks".equals(chat.get("name").getAsString())));
    }

    /** The admin sees the members and removes one; the chat server drops that member. */
    @Test
    public void adminRemovesMember() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Store.User tom = SocialSupport.other("Tom", "Visser");
        // The signed-in user is the admin here, so the members screen offers removal.
        String group = ChatSupport.group("Crew", me, tom);
        Phone phone = new Phone();
        Activity screen = SocialSupport.start(phone, ChatUsersActivity.getStartIntent(RuntimeEnvironment.getApplication(), group));
        assertTrue(SocialSupport.until(phone, () -> SocialSupport.row(screen, "Tom Visser") != null));
        assertTrue(Phone.texts(screen).contains("Mia Stone"));

        SocialSupport.tap(phone, SocialSupport.row(screen, "Tom Visser").findViewById(R.id.delete_button));
        SocialSupport.tap(phone, ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
        JsonArray members = Servers.store().find("chats", group).getAsJsonArray("users");
        // Besides the removed user being gone, the admin must still be in the group.
        assertTrue(SocialSupport.until(phone, () -> !members.contains(new JsonPrimitive(tom.uuid))));
        assertTrue(members.contains(new JsonPrimitive(me.uuid)));
        assertNull(SocialSupport.row(screen, "Tom Visser"));
    }
}
