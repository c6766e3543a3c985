package com.bravelin.jobs;

import android.app.Activity;

import com.bravelin.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** D. Events: J15 - J23. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class, qualifiers = "w360dp-h1600dp")
public class EventTest {
    private void explore(String link) throws Exception {
        EventSupport.signIn("anna@example.org");
        Phone phone = new Phone();
        Activity screen = phone.open(link);
        screen = phone.settle(2000);
        System.out.println("DBG " + link + " -> " + screen.getClass().getName() + " " + Phone.texts(screen));
        phone.close();
    }

    @Test public void e1() throws Exception { explore("beappic://event/100"); }
    @Test public void e2() throws Exception { explore("beappic://event/100/lineup"); }
    @Test public void e3() throws Exception { explore("beappic://event/100/map"); }
    @Test public void e4() throws Exception { explore("beappic://event/100/photos"); }
    @Test public void e5() throws Exception { explore("beappic://event/99/reviews"); }
    @Test public void e6() throws Exception { explore("beappic://event/100/visitors"); }
    @Test public void e7() throws Exception { explore("beappic://event/100/chat"); }
    @Test public void e8() throws Exception { explore("beappic://event/100/share"); }
    @Test public void e9() throws Exception { explore("beappic://event/100/timetable"); }
}
