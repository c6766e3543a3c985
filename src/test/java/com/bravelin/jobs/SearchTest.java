/*
 * Drives event search in Robolectric. Each test signs in, opens the events search link and waits
 * for a known event name, then either opens a result or works the filter's music-style list. Each
 * test gets a new Phone, and leave() closes it after the test.
 */
package com.bravelin.jobs;

import android.app.Activity;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.SearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Search. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class, qualifiers = "w360dp-h1600dp")
public class SearchTest {
    private final Phone phone = new Phone();

    @After
    public void leave() {
        phone.close();
    }

    /** The events search link opens universal search listing the server's events; a result opens its event. */
    @Test
    public void searchEventsListsServerEvents() {
        EventSupport.signIn("anna@example.org", "secret1");
        phone.open("beappic://search/events");
        // The wait polls the current top activity, not a captured one, so it holds on whichever
        // screen the link ends on. Only then is that screen's class asserted.
        Activity screen = AccountSupport.await(phone, () -> Phone.texts(phone.top()).contains("Night at the Harbour"));
        assertEquals(SearchActivity.class, screen.getClass());
        assertTrue(Phone.texts(screen).contains("Night at the Harbour"));
        // Tapping the result row must leave an EventMainActivity on top, not just any screen.
        assertTrue(SocialSupport.tap(phone, SocialSupport.row(screen, "Night at the Harbour")) instanceof EventMainActivity);
    }

    /** The filter's full music-style list names each group of styles. */
    @Test
    public void searchFilterMusicStylesNameGroups() throws Exception {
        EventSupport.signIn("anna@example.org", "secret1");
        phone.open("beappic://search/events");
        // Same entry as the first test: the filter button only exists once the search screen has
        // listed the events.
        Activity screen = AccountSupport.await(phone, () -> Phone.texts(phone.top()).contains("Night at the Harbour"));
        SocialSupport.tap(phone, screen.findViewById(R.id.filters_button));
        SocialSupport.tap(phone, screen.findViewById(R.id.action_show_all_music_styles));
        // The full style list fills in only as the phone runs, so the group names are polled
        // rather than asserted at once. containsAll passes only when every one of the three names
        // is shown.
        assertTrue(WalletSupport.waitFor(phone, () -> Phone.texts(screen).containsAll(Arrays.asList("Electronic", "Pop and urban", "Live"))));
    }
}
