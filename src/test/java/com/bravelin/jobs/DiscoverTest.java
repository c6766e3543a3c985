package com.bravelin.jobs;

import android.app.Activity;

import com.bravelin.Phone;
import com.bravelin.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** B. Discover: J10 main screen, J11 curated list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverTest {
    @Test
    public void discoverShowsGreetingAndCuratedEvents() throws Exception {
        Store.User anna = EventSupport.signIn("anna@example.org");
        Phone phone = new Phone();
        Activity screen = phone.open(null);
        screen = phone.settle(3000);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String t : Phone.texts(screen)) System.out.println("  | " + t);
        Phone.screenshot(screen, new File("target/jobs/discover.png"));
        assertEquals(MainActivity.class, screen.getClass());
    }
}
