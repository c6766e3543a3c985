/*
 * Boots the app through Phone with an optional deep link from the link property. It runs the app
 * for the seconds property's worth of looper time, then reports the screen reached on standard
 * output and as a PNG. There are no assertions, so the test fails only when something throws.
 */
package com.bravelin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): runs the app in Robolectric as a phone would and prints the screen it
 * reaches. mvn test -Dtest=StartApp [-Dlink=beappic://event/1] [-Dseconds=10]
 * The screen is saved as target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        String link = System.getProperty("link");
        // An empty link property counts as absent and opens the launcher.
        phone.open(link == null || link.isEmpty() ? null : link);
        // The default is 5 seconds, that is 5000 ms of looper time, on top of the 5000 ms open
        // already ran.
        Activity screen = phone.settle(1000L * Integer.getInteger("seconds", 5));
        System.out.println("Servers: " + Phone.servers);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Phone.texts(screen)) {
            System.out.println("  | " + text);
        }
        File png = new File("target/start/screen.png");
        // Native graphics mode, set on the class, is what gives real pixels in this drawing.
        Phone.screenshot(screen, png);
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
