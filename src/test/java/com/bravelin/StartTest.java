/*
 * Checks the first-run path end to end against the stub servers. With no session, the launcher
 * resolves to LoginFacebookActivity and shows its three entry buttons. Tapping skip then reaches
 * MainActivity as a guest, and no session is created.
 */
package com.bravelin;

import android.app.Activity;
import android.view.View;

import com.bravelin.session.Session;
import com.bravelin.view.activity.MainActivity;
import com.bravelin.view.activity.user.LoginFacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The launcher, with no account, lands on the welcome screen with sign up, sign in and skip; Skip
 * goes on to the main screen as a guest, which stays there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class StartTest {
    @Test
    public void launcherWithoutAccountShowsWelcomeScreenAndSkipBrowsesAsGuest() {
        Phone phone = new Phone();
        Activity screen = phone.open(null);
        assertEquals(LoginFacebookActivity.class, screen.getClass());
        for (int id : new int[]{R.id.sign_up, R.id.sign_in, R.id.action_skip}) {
            assertTrue(screen.findViewById(id).getVisibility() == View.VISIBLE);
        }

        screen.findViewById(R.id.action_skip).performClick();
        // Waits up to ten seconds of real time for the main screen.
        assertTrue(phone.await(10000, () -> phone.top() instanceof MainActivity));
        // the guest's first calls go out and are answered; the main screen stays
        assertFalse(phone.await(5000, () -> !(phone.top() instanceof MainActivity)));
        // A guest visit must leave no session behind.
        assertFalse(Session.instance().exists());
    }
}
