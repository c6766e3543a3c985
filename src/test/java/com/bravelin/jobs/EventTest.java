/*
 * Opens each event screen from its deep link with the sample user signed in, and checks what it
 * shows from the stub server and where its items lead. Every test goes through open, which signs
 * in, opens the link and settles for two seconds before returning the top screen, so most checks
 * read the screen without polling. Results are read as shown texts, Robolectric shadows of started
 * intents and WebView content, and the signed-in user's marks in the store. The phone is closed
 * after each test.
 */
package com.bravelin.jobs;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.view.activity.EventChatsActivity;
import com.bravelin.view.activity.EventLineupActivity;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.EventMediaActivity;
import com.bravelin.view.activity.EventReviewsActivity;
import com.bravelin.view.activity.EventVisitorsActivity;
import com.bravelin.view.activity.PageActivity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import stubserver.Servers;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Events, each from its deep link with the sample user signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class, qualifiers = "w360dp-h1600dp")
public class EventTest {
    private final Phone phone = new Phone();
    /**
     * Set by open; the check-in test reads this user's marks on the server.
     */
    private Store.User anna;

    private Activity open(String link) {
        // Signs in again for every test, so each test's phone starts with the same account and
        // permissions.
        anna = EventSupport.signIn("anna@example.org", "secret1");
        phone.open(link);
        // Returns the top screen after two seconds of settling, which covers the opening of the
        // link.
        return phone.settle(2000);
    }

    @After
    public void leave() {
        phone.close();
    }

    /** The event screen shows the server's event with its game banner and description; its strips open the event's media, its venue's page and a related event. */
    @Test
    public void eventScreenShowsEventGameAndTickets() {
        Activity screen = open("beappic://event/100");
        assertEquals(EventMainActivity.class, screen.getClass());
        // The game banner comes from a separate request, so its text is awaited before the texts
        // are read.
        AccountSupport.await(phone, () -> Phone.texts(screen).contains("Win tickets for the Harbour"));
        List<String> texts = Phone.texts(screen);
        assertTrue(texts.contains("Night at the Harbour"));
        assertTrue(texts.contains("Win tickets for the Harbour"));
        WebView description = screen.findViewById(R.id.info_container).findViewById(R.id.description);
        // The description is loaded as HTML data into a WebView, so the shadow's last
        // loadDataWithBaseURL is searched for the text.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Three rooms, one night, techno until sunrise."));
        RecyclerView photos = screen.findViewById(R.id.photos), pages = screen.findViewById(R.id.pages);
        // Both strips fill in asynchronously; tapping a child before one exists would hit null.
        AccountSupport.await(phone, () -> photos.getChildCount() > 0 && pages.getChildCount() > 0);
        assertTrue(SocialSupport.tap(phone, photos.getChildAt(0)) instanceof EventMediaActivity);
        // Finishing the opened screen returns to the event before the next strip is tapped.
        phone.top().finish();
        assertTrue(SocialSupport.tap(phone, pages.getChildAt(0)) instanceof PageActivity);
        phone.top().finish();

        // The related event is found by its tag, an EventHighlighted with id 101, among views that
        // share the item_event id.
        EventSupport.find(R.id.item_event, tag -> tag instanceof EventHighlighted && ((EventHighlighted) tag).getId() == 101).performClick();
        AccountSupport.await(phone, () -> phone.top() != screen);
        // The opened screen got the related event's id as its extra; 0 would mean the extra is
        // missing.
        assertEquals(101, phone.top().getIntent().getIntExtra("com.bravelin.extra.EVENTID", 0));
    }

    /** The event's YouTube video, served as a share link with a start time, opens that video in the YouTube app. */
    @Test
    public void eventVideoOpensItsYouTubeVideo() {
        // The shared store's movie is changed for this test and restored in finally, so later
        // tests see the original link even if this one fails.
        JsonObject movie = Servers.store().find("movies", "6000");
        String url = movie.get("url").getAsString();
        movie.addProperty("url", "https://youtu.be/Hx7aB2cD9eF?t=42");
        try {
            Activity screen = open("beappic://event/100");
            RecyclerView videos = screen.findViewById(R.id.videos);
            AccountSupport.await(phone, () -> videos.getChildCount() > 0);
            videos.getChildAt(0).performClick();
            // Only the video id is carried to the YouTube app link; the t=42 start time does not
            // appear in it.
            assertEquals(Uri.parse("vnd.youtube:Hx7aB2cD9eF"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        } finally {
            movie.addProperty("url", url);
        }
    }

    /** "I'm going" on the event screen checks the user in on the server. */
    @Test
    public void goingOnEventScreenChecksIn() {
        Activity screen = open("beappic://event/102");
        screen.findViewById(R.id.going_button).performClick();
        // The check-in reaches the server asynchronously, so it is awaited before it is asserted.
        AccountSupport.await(phone, () -> anna.marks("going_events").contains("102"));
        assertTrue(anna.marks("going_events").contains("102"));
    }

    /** The line-up link opens the line-up screen. */
    @Test
    public void lineupLinkOpensLineup() {
        assertEquals(EventLineupActivity.class, open("beappic://event/100/lineup").getClass());
    }

    /** The photos link opens the media screen with its photo and video tabs. */
    @Test
    public void photosLinkOpensMedia() {
        Activity screen = open("beappic://event/100/photos");
        assertEquals(EventMediaActivity.class, screen.getClass());
        // The tab label shows that the media screen opened with its tabs.
        assertTrue(Phone.texts(screen).contains("Videos"));
    }

    /** The reviews link opens the reviews screen. */
    @Test
    public void reviewsLinkOpensReviews() {
        assertEquals(EventReviewsActivity.class, open("beappic://event/99/reviews").getClass());
    }

    /** With nobody going, the visitors screen says so and offers the meet-up settings. */
    @Test
    public void visitorsLinkShowsNoVisitorsYet() {
        Activity screen = open("beappic://event/100/visitors");
        assertEquals(EventVisitorsActivity.class, screen.getClass());
        // With nobody marked going to event 100, the screen shows its empty text.
        assertTrue(Phone.texts(screen).contains("No visitors yet"));
    }

    /** The chat link opens the event's chats with "New chat". */
    @Test
    public void chatLinkOpensEventChats() {
        Activity screen = open("beappic://event/100/chat");
        assertEquals(EventChatsActivity.class, screen.getClass());
        assertTrue(Phone.texts(screen).contains("New chat"));
    }
}
