package com.bravelin.jobs;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.adapters.OnboardingTabsPagerAdapter;
import com.bravelin.session.Session;
import com.bravelin.view.activity.MainActivity;
import com.bravelin.view.activity.OnboardingActivity;
import com.bravelin.view.activity.wingame.WinGamePromoActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Servers;
import stubserver.Store;

import static com.bravelin.jobs.AccountSupport.await;
import static com.bravelin.jobs.AccountSupport.awaitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The older onboarding wizard (J08) and the what's-new / update-required prompts (J51). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class WizardTest {
    private final Phone phone = new Phone();

    /** A signed-in account with a complete profile that has not completed onboarding. */
    private static Store.User member() {
        String email = AccountSupport.newEmail();
        Store.User user = AccountSupport.register(email, "Secret123");
        user.info.addProperty("email_confirmed", true);
        user.info.addProperty("first_name", "Anna");
        user.info.addProperty("last_name", "Berg");
        user.info.addProperty("birth_date", "1995-04-02");
        return EventSupport.signIn(email, "Secret123");
    }

    /** The view of the wizard's page of static id step. */
    private static View page(OnboardingActivity wizard, OnboardingTabsPagerAdapter steps, int step) {
        for (Fragment f : wizard.getSupportFragmentManager().getFragments())
            if (steps.getItemStaticId(f) == step) return f.getView();
        return null;
    }

    // J08: a friend's invitation code (Tom's session in data.json) opens the wizard at the claim step; the walk
    // through every step saves the wizard's choices on the server and ends on the main screen
    @Test
    public void wizardWithInvitationCodeSavesChoicesAndClaims() {
        Store.User user = member();
        user.data.remove("onboarding_completed");
        Session.instance().setOnboardingCompleted(false);
        WinGamePromoActivity.startActivity(phone.open(null), "HRB501");
        OnboardingActivity wizard = (OnboardingActivity) awaitScreen(phone, OnboardingActivity.class);
        ViewPager pager = wizard.findViewById(R.id.pager);
        OnboardingTabsPagerAdapter steps = (OnboardingTabsPagerAdapter) pager.getAdapter();
        View next = wizard.findViewById(R.id.next_button);
        List<Integer> seen = new ArrayList<>();

        for (int guard = 0; guard < 12 && phone.top() == wizard; guard++) {
            int step = steps.getItemStaticId(pager.getCurrentItem());
            seen.add(step);
            View view = page(wizard, steps, step);
            switch (step) {
                case OnboardingTabsPagerAdapter.ID_CLAIM:
                    assertEquals("HRB501", ((TextView) view.findViewById(R.id.promo)).getText().toString());
                    view.findViewById(R.id.claim_button).performClick();
                    await(phone, () -> user.data.has("invited_to"));
                    await(phone, () -> wizard.getSession().claimGame != null); // the joined game is shown
                    break;
                case OnboardingTabsPagerAdapter.ID_GAMES:
                    ((CompoundButton) view.findViewById(R.id.wingame)).setChecked(true);
                    break;
                case OnboardingTabsPagerAdapter.ID_MUSIC:
                    RecyclerView styles = (RecyclerView) view.findViewById(R.id.recycler);
                    styles.getChildAt(1).findViewById(R.id.subitem).performClick();
                    // its job waits 2 s and sends all settings: a user takes that long before the next choices
                    await(phone, () -> user.info.getAsJsonObject("settings").getAsJsonObject("preferences").size() > 0);
                    break;
                case OnboardingTabsPagerAdapter.ID_MEET:
                    ((CompoundButton) view.findViewById(R.id.meetup)).setChecked(true);
                    break;
            }
            phone.settle(1000);
            next.performClick();
            phone.settle(1500);
        }

        awaitScreen(phone, MainActivity.class);
        // the location step is left out by the wizard itself: the phone already holds the location permission
        assertEquals(Arrays.asList(OnboardingTabsPagerAdapter.ID_WELCOME, OnboardingTabsPagerAdapter.ID_CLAIM, OnboardingTabsPagerAdapter.ID_GAMES,
                OnboardingTabsPagerAdapter.ID_MUSIC, OnboardingTabsPagerAdapter.ID_ARTISTS, OnboardingTabsPagerAdapter.ID_MEET,
                OnboardingTabsPagerAdapter.ID_FRIENDS, OnboardingTabsPagerAdapter.ID_END), seen);
        await(phone, () -> user.data.has("onboarding_completed"));
        assertEquals("5011", user.data.get("invited_to").getAsString());
        assertEquals("wgw", user.data.getAsJsonObject("onboarding").get("download_reason").getAsString());
        JsonObject settings = user.info.getAsJsonObject("settings");
        assertTrue(settings.getAsJsonObject("preferences").size() > 0);
        assertTrue(settings.getAsJsonObject("meet_up_preferences").get("is_enabled").getAsBoolean());
        assertTrue(settings.getAsJsonObject("push_notifications").get("win_games").getAsBoolean());
    }
}
