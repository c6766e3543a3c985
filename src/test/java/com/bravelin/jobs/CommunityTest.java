package com.bravelin.jobs;

import android.app.Activity;
import android.app.Dialog;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.dialog.PageNotificationSettingsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J24-J29: pages, posts, the post wizard, the community feed and the own profile. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class CommunityTest {
    /**
     * J24: another user's page shows them; Follow follows, and its settings sheet
     * saves the page's notifications (upcoming events turned on at the 20 km default). */
    @Test
    public void pageFollowWithNotificationSettings() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Store.User tom = SocialSupport.other("Tom", "Visser");
        Phone phone = new Phone();
        Activity screen = SocialSupport.start(phone, PageActivity.getStartIntent(RuntimeEnvironment.getApplication(), tom.uuid));
        assertTrue(Phone.texts(screen).contains("Tom Visser"));

        SocialSupport.tap(phone, screen.findViewById(R.id.follow));
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings instanceof PageNotificationSettingsDialog);
        SocialSupport.tap(phone, settings.findViewById(R.id.upcoming_events));
        SocialSupport.tap(phone, settings.findViewById(R.id.ok_button));

        assertTrue(SocialSupport.until(phone, () -> me.data.has("page_notifications")
                && me.data.getAsJsonObject("page_notifications").has(tom.uuid)
                && me.data.getAsJsonObject("page_notifications").getAsJsonObject(tom.uuid).get("upcoming_events_distance_km").getAsDouble() == 20));
        assertTrue(me.marks("followed_pages").contains(tom.uuid));
        assertTrue(Phone.texts(screen).contains("Following"));
    }
}
