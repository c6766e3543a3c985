/*
 * Checks the home screen under Robolectric against the stub servers, on a 360dp by 1600dp screen.
 * A fresh Phone is made for each test and closed after it. The test signs in through EventSupport,
 * opens the app, and finds cards by the tags on their views. It marks an event as going, waits for
 * the server to record it, and follows the card to the event screen.
 */
package com.bravelin.jobs;

import android.app.Activity;
import android.widget.TextView;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Discover: main screen, curated list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class, qualifiers = "w360dp-h1600dp")
public class DiscoverTest {
    private final Phone phone = new Phone();

    @After
    public void leave() {
        // Closing here runs even when the test fails, so no Phone outlives its test.
        phone.close();
    }

    /** The home screen greets the user, lists the server's events, "going" on a card reaches the server, and the card opens its event. */
    @Test
    public void discoverGreetsListsEventsAndMarksGoing() throws Exception {
        Store.User anna = EventSupport.signIn("anna@example.org", "secret1");
        Activity screen = phone.open(null);
        assertEquals(MainActivity.class, screen.getClass());
        assertEquals("Hi Anna, here is what is on.", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(Phone.texts(screen).contains("Night at the Harbour"));

        // The heart is found by the card's tag, an EventHighlighted with id 100. The attending
        // button then appears tagged with the plain Integer 100, after a 200 ms settle.
        EventSupport.find(R.id.heart, tag -> tag instanceof EventHighlighted && ((EventHighlighted) tag).getId() == 100).performClick();
        phone.settle(200);
        EventSupport.find(R.id.attending, tag -> Integer.valueOf(100).equals(tag)).performClick();
        // Going is confirmed through the user's going_events marks on the server, where the id is
        // kept as the string "100".
        AccountSupport.await(phone, () -> anna.marks("going_events").contains("100"));
        assertTrue(anna.marks("going_events").contains("100"));

        SocialSupport.tap(phone, EventSupport.find(R.id.item_event, tag -> tag instanceof EventHighlighted && ((EventHighlighted) tag).getId() == 100));
        assertTrue(AccountSupport.awaitScreen(phone, EventMainActivity.class) instanceof EventMainActivity);
        // The event id extra defaults to 0, so a missing extra fails the compare with 100.
        assertEquals(100, phone.top().getIntent().getIntExtra("com.bravelin.extra.EVENTID", 0));
    }
}
