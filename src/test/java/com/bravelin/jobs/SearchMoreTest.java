/*
 * Exercises the full event lists and the search screens against the stub server's seeded events,
 * venues and pages, signing in first and then reading the texts visible on the top screen. Links
 * and start intents open each screen, WalletSupport's waits poll until the server's answer is on
 * screen, and SocialSupport.tap clicks a view and returns the screen that is on top afterwards.
 * The location filter test reads private state by reflection through the field helper, going from
 * screen to fragment to filter component to filter. The phone is closed after every test.
 */
package com.bravelin.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.api.contracts.SearchEventVenueContract;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.view.activity.CuratedActivity;
import com.bravelin.view.activity.CuratedV1Activity;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.SearchPagesActivity;
import com.bravelin.view.activity.SearchVenuesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Full curated lists, community page search, the older per-type search screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class, qualifiers = "w360dp-h1600dp")
public class SearchMoreTest {
    private final Phone phone = new Phone();

    @After
    public void leave() {
        // JUnit runs this after every test, whether it passes or fails, so no test leaves its
        // screens open for the next.
        phone.close();
    }

    /** A "list" link shows the list's title and only the server's events of that list; an event's card opens it. */
    @Test
    public void curatedListShowsItsEvents() throws Exception {
        EventSupport.signIn("anna@example.org", "secret1");
        phone.open("beappic://list/festivals");
        assertTrue(WalletSupport.waitForText(phone, "Park Sounds Festival"));
        Activity screen = phone.top();
        assertEquals(CuratedActivity.class, screen.getClass());
        List<String> texts = Phone.texts(screen);
        assertTrue(texts.contains("Festivals"));
        assertFalse(texts.contains("Night at the Harbour"));
        // row finds the card by its title, and tap returns the screen that opened, which is
        // checked by its type.
        assertTrue(SocialSupport.tap(phone, SocialSupport.row(screen, "Park Sounds Festival")) instanceof EventMainActivity);
    }

    /** "See all" on a main screen section opens its full list; a style picked in its filter panel leaves only the events of that style. */
    @Test
    public void curatedListFilteredByStyle() throws Exception {
        EventSupport.signIn("anna@example.org", "secret1");
        phone.open(null);
        // The main screen's sections load from the server, so the see-all button of the
        // this_weekend section is waited for before it is tapped.
        assertTrue(WalletSupport.waitFor(phone, () -> EventSupport.find(R.id.button_see_all, "this_weekend"::equals) != null));
        Activity screen = SocialSupport.tap(phone, EventSupport.find(R.id.button_see_all, "this_weekend"::equals));
        assertEquals(CuratedActivity.class, screen.getClass());
        assertTrue(WalletSupport.waitForText(phone, "Jazz in the Cellar"));
        assertTrue(Phone.texts(screen).contains("Night at the Harbour"));
        // The filter panel is opened, the Jazz chip is found by its text anywhere in the window,
        // and apply sends the new filter.
        SocialSupport.tap(phone, screen.findViewById(R.id.filter_music_styles));
        SocialSupport.tap(phone, WalletSupport.text(screen.getWindow().getDecorView(), "Jazz"));
        SocialSupport.tap(phone, screen.findViewById(R.id.action_apply));
        // the list is emptied at once and refilled when the server answers: both are checked on the answer
        assertTrue(WalletSupport.waitFor(phone, () -> !Phone.texts(screen).contains("Night at the Harbour")
                && Phone.texts(screen).contains("Jazz in the Cellar")));
    }

    /** A city typed in a full list's location filter and sent with Enter is looked up: its coordinates go into the filter; an unknown one is "City not found.". */
    @Test
    public void curatedListFilterFindsTypedCity() throws Exception {
        EventSupport.signIn("anna@example.org", "secret1");
        phone.open("beappic://list/festivals");
        assertTrue(WalletSupport.waitForText(phone, "Park Sounds Festival"));
        // Tapping the location filter returns the screen that holds the near field used by enter.
        Activity screen = SocialSupport.tap(phone, phone.top().findViewById(R.id.filter_location));
        enter(screen, "Utrecht");
        // Walks screen, mFragment, mFilterComponent and mFilter in that order; renaming any of
        // these private fields breaks the test.
        SearchFilter filter = (SearchFilter) field(field(field(screen, "mFragment"), "mFilterComponent"), "mFilter");
        // The cast to Double picks the Object overload of assertEquals, so the coordinates the
        // lookup returned must equal these values exactly rather than within a delta.
        assertEquals((Double) 52.0907, filter.getLat());
        assertEquals((Double) 5.1214, filter.getLon());
        // Checked before the second lookup, because showedToast looks through every toast shown so
        // far.
        assertFalse(ShadowToast.showedToast("City not found."));
        enter(screen, "Nowhereville");
        assertEquals("City not found.", ShadowToast.getTextOfLatestToast());
    }

    /** Types city into the location field and presses the keyboard's Enter. */
    private static void enter(Activity screen, String city) {
        EditText near = screen.findViewById(R.id.near);
        near.setText(city);
        // The field is focused before the key is dispatched so that the activity delivers Enter to
        // it; only the down event is sent, and that alone starts the lookup.
        near.requestFocus();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass throws NoSuchFieldException here.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A "curated" link shows every event the server puts in that curated list. */
    @Test
    public void curatedLinkShowsItsEvents() throws Exception {
        EventSupport.signIn("anna@example.org", "secret1");
        phone.open("beappic://curated/this_weekend");
        assertTrue(WalletSupport.waitForText(phone, "Jazz in the Cellar"));
        Activity screen = phone.top();
        assertEquals(CuratedV1Activity.class, screen.getClass());
        assertTrue(Phone.texts(screen).contains("Night at the Harbour"));
        assertFalse(Phone.texts(screen).contains("Park Sounds Festival"));
    }

    /** Typing a name on the page search (drawer "venues") lists the server's matching pages by type, artists too. */
    @Test
    public void pageSearchListsMatchingPages() throws Exception {
        EventSupport.signIn("anna@example.org", "secret1");
        // The intent that SearchVenuesActivity builds opens SearchPagesActivity, as the next
        // assertion checks.
        Activity screen = WalletSupport.start(phone, SearchVenuesActivity.getStartIntent(RuntimeEnvironment.getApplication(), new SearchEventVenueContract()));
        assertEquals(SearchPagesActivity.class, screen.getClass());
        ((EditText) screen.findViewById(R.id.name)).setText("Harbour");
        assertTrue(WalletSupport.waitForText(phone, "Harbour Hall"));
        List<String> texts = Phone.texts(screen);
        assertTrue(texts.contains("Night at the Harbour"));
        assertFalse(texts.contains("Park Stage"));

        ((EditText) screen.findViewById(R.id.name)).setText("Lumen");
        assertTrue(WalletSupport.waitForText(phone, "DJ Lumen"));
        assertFalse(Phone.texts(screen).contains("Harbour Hall"));
    }

    /** The older venue search lists the server's venues, then only those matching the typed name; a venue opens its page. */
    @Test
    public void olderVenueSearchFiltersByName() throws Exception {
        EventSupport.signIn("anna@example.org", "secret1");
        // The intent is built by hand, with the contract as its extra, so that
        // SearchVenuesActivity itself opens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchVenuesActivity.class)
                .putExtra("com.bravelin.extra.DATA", new SearchEventVenueContract());
        Activity screen = WalletSupport.start(phone, intent);
        assertEquals(SearchVenuesActivity.class, screen.getClass());
        assertTrue(WalletSupport.waitForText(phone, "Park Stage"));
        ((EditText) screen.findViewById(R.id.name)).setText("Harbour");
        assertTrue(WalletSupport.waitFor(phone, () -> !Phone.texts(screen).contains("Park Stage")));
        assertTrue(Phone.texts(screen).contains("Harbour Hall"));
        assertTrue(SocialSupport.tap(phone, SocialSupport.row(screen, "Harbour Hall")) instanceof PageActivity);
    }

    /** The older venue search opened with a name lists only the venues of that name. */
    @Test
    public void olderVenueSearchKeepsGivenName() throws Exception {
        EventSupport.signIn("anna@example.org", "secret1");
        SearchEventVenueContract filter = new SearchEventVenueContract();
        // The name is set in the contract before the screen starts, so the first list shown is
        // already narrowed to it.
        filter.setName("Harbour");
        Activity screen = WalletSupport.start(phone, new Intent(RuntimeEnvironment.getApplication(), SearchVenuesActivity.class)
                .putExtra("com.bravelin.extra.DATA", filter));
        assertTrue(WalletSupport.waitForText(phone, "Harbour Hall"));
        assertFalse(Phone.texts(screen).contains("Park Stage"));
    }
}
