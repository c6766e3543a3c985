package com.bravelin.jobs;

import android.app.Activity;

import com.bravelin.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** C. Search: J12 - J14. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class, qualifiers = "w360dp-h1600dp")
public class SearchTest {
    private void explore(String link) throws Exception {
        EventSupport.signIn("anna@example.org");
        Phone phone = new Phone();
        Activity screen = phone.open(link);
        screen = phone.settle(2000);
        System.out.println("DBG " + link + " -> " + screen.getClass().getName() + " " + Phone.texts(screen));
        phone.close();
    }

    @Test public void s1() throws Exception { explore("beappic://search/events"); }
    @Test public void s2() throws Exception { explore("beappic://artists"); }
    @Test public void s3() throws Exception { explore("beappic://curated/this_weekend"); }
    @Test public void s4() throws Exception { explore("beappic://list/festivals"); }
}
