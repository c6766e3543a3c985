package com.bravelin.jobs;

import android.app.Activity;
import android.widget.EditText;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.view.activity.chat.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.Store;

import static org.junit.Assert.assertTrue;

/** J30-J32: the chat inbox, a conversation over the chat hub, new chats, renaming and members. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class ChatTest {
    /**
     * J31: a conversation between the app (Mia) and Tom on his own hub connection: the history shows,
     * Tom's new message arrives and is marked read, Mia's message reaches Tom.
     */
    @Test
    public void conversationOverTheHub() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Store.User tom = SocialSupport.other("Tom", "Visser");
        String chat = ChatSupport.chat(me, tom, "Hi Mia");
        Phone phone = new Phone();
        try (ChatSupport.Hub tomsPhone = new ChatSupport.Hub(tom)) {
            Activity screen = SocialSupport.start(phone, ChatActivity.getStartIntent(RuntimeEnvironment.getApplication(), chat));
            assertTrue(SocialSupport.until(phone, () -> Phone.texts(screen).contains("Hi Mia")));
            assertTrue(Phone.texts(screen).contains("Tom Visser"));

            tomsPhone.invoke("Send", chat, "t", "Are you coming tonight?");
            assertTrue(SocialSupport.until(phone, () -> Phone.texts(screen).contains("Are you coming tonight?")));
            assertTrue(SocialSupport.until(phone, () -> tomsPhone.heard("Read", me.uuid)));

            ((EditText) screen.findViewById(R.id.text)).setText("Yes, see you there");
            SocialSupport.tap(phone, screen.findViewById(R.id.action_send));
            assertTrue(SocialSupport.until(phone, () -> tomsPhone.heard("Message", "Yes, see you there")));
            assertTrue(Phone.texts(screen).contains("Yes, see you there"));
        }
    }
}
