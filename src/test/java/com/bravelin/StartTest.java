package com.bravelin;

import android.app.Activity;
import android.view.View;

import com.bravelin.view.activity.user.LoginFacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J01: the launcher, with no account, lands on the welcome screen with sign up, sign in and skip. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class StartTest {
    @Test
    public void launcherWithoutAccountShowsWelcomeScreen() {
        Activity screen = new Phone().open(null);
        assertEquals(LoginFacebookActivity.class, screen.getClass());
        for (int id : new int[]{R.id.sign_up, R.id.sign_in, R.id.action_skip}) {
            assertTrue(screen.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }
}
