package com.bravelin.jobs;

import android.app.Activity;
import android.view.View;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.view.activity.EventLineupActivity;
import com.bravelin.view.activity.EventTimetableActivity;
import com.bravelin.view.widget.timetable.PerformanceBlock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** D. Events, J16 - J23 beyond the screens' links: what each screen shows from the server and what it records there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class, qualifiers = "w360dp-h1600dp")
public class EventMoreTest {
    private final Phone phone = new Phone();

    @After
    public void leave() {
        phone.close();
    }

    /** J17: the line-up lists the event's performances; "Follow" on one likes it on the server. */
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

    /** J17: the timetable lays the day's performances out as blocks. */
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
}
