/*
 * Robolectric tests of the older onboarding wizard and of the changelog prompts on the main
 * screen, each on this instance's Phone with AccountSupport's member account. The wizard test
 * walks the pager step by step, acts on each page by its static step id, records the order of
 * steps, then checks what the server stored. The changelog test adds groups to the served
 * changelog list and has the main screen fetch and show them. A finally block then removes the
 * groups from the server and the app's changes store and restores the last-request state.
 */
package com.bravelin.jobs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.adapters.OnboardingTabsPagerAdapter;
import com.bravelin.changes.ChangesManager;
import com.bravelin.changes.ChangesState;
import com.bravelin.db.realm.changes.ChangesDatabase;
import com.bravelin.session.Session;
import com.bravelin.view.activity.MainActivity;
import com.bravelin.view.activity.OnboardingActivity;
import com.bravelin.view.activity.wingame.WinGamePromoActivity;
import com.google.gson.JsonArray;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The older onboarding wizard and the what's-new / update-required prompts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class WizardTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own phone.
     */
    private final Phone phone = new Phone();

    /** The view of the wizard's page of static id step. */
    private static View page(OnboardingActivity wizard, OnboardingTabsPagerAdapter steps, int step) {
        // A fragment is matched through the adapter's static id; null when that page's fragment is
        // not attached.
        for (Fragment f : wizard.getSupportFragmentManager().getFragments())
            if (steps.getItemStaticId(f) == step) return f.getView();
        return null;
    }

    // A friend's invitation code (Tom's session in data.json) opens the wizard at the claim step; the walk
    // through every step saves the wizard's choices on the server and ends on the main screen
    @Test
    public void wizardWithInvitationCodeSavesChoicesAndClaims() {
        Store.User user = AccountSupport.member();
        // Onboarding is undone both on the server and in the local session, so the invitation
        // start opens the wizard.
        user.data.remove("onboarding_completed");
        Session.instance().setOnboardingCompleted(false);
        WinGamePromoActivity.startActivity(phone.open(null), "HRB501");
        OnboardingActivity wizard = (OnboardingActivity) awaitScreen(phone, OnboardingActivity.class);
        ViewPager pager = wizard.findViewById(R.id.pager);
        OnboardingTabsPagerAdapter steps = (OnboardingTabsPagerAdapter) pager.getAdapter();
        View next = wizard.findViewById(R.id.next_button);
        List<Integer> seen = new ArrayList<>();

        // At most 12 rounds; the loop also stops once the wizard is no longer on top, which
        // happens after the last step's next.
        for (int guard = 0; guard < 12 && phone.top() == wizard; guard++) {
            int step = steps.getItemStaticId(pager.getCurrentItem());
            seen.add(step);
            View view = page(wizard, steps, step);
            switch (step) {
                case OnboardingTabsPagerAdapter.ID_CLAIM:
                    assertEquals("HRB501", ((TextView) view.findViewById(R.id.promo)).getText().toString());
                    view.findViewById(R.id.claim_button).performClick();
                    // The claim must show both in the server data and in the wizard's session
                    // before the loop taps next.
                    await(phone, () -> user.data.has("invited_to"));
                    await(phone, () -> wizard.getSession().claimGame != null); // the joined game is shown
                    break;
                case OnboardingTabsPagerAdapter.ID_GAMES:
                    ((CompoundButton) view.findViewById(R.id.wingame)).setChecked(true);
                    break;
                case OnboardingTabsPagerAdapter.ID_MUSIC:
                    RecyclerView styles = (RecyclerView) view.findViewById(R.id.recycler);
                    // Taps the style row at index 1 in the music list.
                    styles.getChildAt(1).findViewById(R.id.subitem).performClick();
                    // its job waits 2 s and sends all settings: a user takes that long before the next choices
                    await(phone, () -> user.info.getAsJsonObject("settings").getAsJsonObject("preferences").size() > 0);
                    break;
                case OnboardingTabsPagerAdapter.ID_MEET:
                    ((CompoundButton) view.findViewById(R.id.meetup)).setChecked(true);
                    break;
            }
            // The settle before next lets the page's own work run; the one after lets the pager
            // move, so the next round reads the new current item.
            phone.settle(1000);
            next.performClick();
            phone.settle(1500);
        }

        awaitScreen(phone, MainActivity.class);
        // the location step is left out by the wizard itself: the phone already holds the location permission
        assertEquals(Arrays.asList(OnboardingTabsPagerAdapter.ID_WELCOME, OnboardingTabsPagerAdapter.ID_CLAIM, OnboardingTabsPagerAdapter.ID_GAMES,
                OnboardingTabsPagerAdapter.ID_MUSIC, OnboardingTabsPagerAdapter.ID_ARTISTS, OnboardingTabsPagerAdapter.ID_MEET,
                OnboardingTabsPagerAdapter.ID_FRIENDS, OnboardingTabsPagerAdapter.ID_END), seen);
        // Completion is awaited only after the main screen opens, as it is stored at the end of
        // the walk.
        await(phone, () -> user.data.has("onboarding_completed"));
        // The server's value for the claimed code and the wizard's download reason are checked as
        // stored.
        assertEquals("5011", user.data.get("invited_to").getAsString());
        assertEquals("wgw", user.data.getAsJsonObject("onboarding").get("download_reason").getAsString());
        JsonObject settings = user.info.getAsJsonObject("settings");
        assertTrue(settings.getAsJsonObject("preferences").size() > 0);
        // Each checked setting comes from one page: the music style, the meet toggle and the
        // win-game toggle.
        assertTrue(settings.getAsJsonObject("meet_up_preferences").get("is_enabled").getAsBoolean());
        assertTrue(settings.getAsJsonObject("push_notifications").get("win_games").getAsBoolean());
    }

    /** A changelog group of the server's shape (one English record), newer than any earlier fetch. */
    private static JsonObject changelog(int id, String title, boolean updateRequired) {
        JsonObject record = new JsonObject();
        record.addProperty("id", id);
        record.addProperty("order", 1);
        record.addProperty("title", title);
        record.addProperty("text", "Details of " + title);
        record.addProperty("language", "en");
        JsonObject group = new JsonObject();
        group.addProperty("id", id);
        group.addProperty("uuid", "changes-" + id);
        group.addProperty("update_required", updateRequired);
        // The far-future last_update_time keeps the group newer than any earlier fetch.
        group.addProperty("last_update_time", "2099-01-01T00:00:00Z");
        group.add("records", new JsonArray());
        group.getAsJsonArray("records").add(record);
        return group;
    }

    /** The dialog fragment of tag on the screen now, or null. */
    private DialogFragment dialog(String tag) {
        // Only the top screen's support fragment manager is searched, so a dialog on an older
        // screen is not found.
        return (DialogFragment) ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Whether a shown TextView under view reads text. */
    private static boolean shows(View view, String text) {
        // A hidden view ends the search of its subtree, and text must match exactly.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    // A changelog group fetched from the server is shown as "what's new" when the main screen next opens; a group
    // that requires an update then shows the update dialog instead. The groups are taken off the server and the
    // app's changes store at the end, so no other test sees them.
    @Test
    public void changelogShowsWhatsNewThenUpdateRequired() {
        AccountSupport.member();
        JsonArray served = Servers.store().list("changelog");
        // Ids 7101 and 7102 are the ones the finally block removes from the app's changes store.
        JsonObject news = changelog(7101, "Friends on the map", false), update = changelog(7102, "Please update", true);
        ChangesState state = ChangesManager.instance().getState();
        // Saved now so the finally block can restore the state from before this test's fetches.
        String lastTime = state.getLastRequestDateTime(), lastLang = state.getLastRequestLanguage();
        try {
            served.add(news);
            phone.open(null); // the main screen asks the server for changes
            await(phone, () -> !ChangesManager.instance().getForScreen(null).isEmpty());
            phone.open(null); // and shows them when it next opens
            await(phone, () -> dialog("ChangesDialogFragment") != null);
            assertTrue(dialog("ChangesDialogFragment").getDialog().isShowing());
            assertTrue(shows(dialog("ChangesDialogFragment").getDialog().getWindow().getDecorView(), "Friends on the map"));

            served.add(update);
            // Fetches directly instead of through another screen open, then waits until the
            // update-required list fills.
            ChangesManager.instance().getFromAPI();
            await(phone, () -> !ChangesManager.instance().getUpdateRequired().isEmpty());
            phone.open(null);
            await(phone, () -> dialog("UpdateDialogFragment") != null);
            assertTrue(dialog("UpdateDialogFragment").getDialog().isShowing());
            assertTrue(shows(dialog("UpdateDialogFragment").getDialog().getWindow().getDecorView(), "Please update"));
            // The update dialog replaces what's new, so no changes dialog is on the new screen.
            assertNull(dialog("ChangesDialogFragment"));
        } finally {
            // Cleanup runs even when an assertion fails, so the shared served list and changes
            // store do not carry the groups into other tests.
            served.remove(news);
            served.remove(update);
            ChangesDatabase.instance().removeGroups(Arrays.asList(7101, 7102));
            state.setLastRequest(lastTime, lastLang);
            ChangesManager.instance().onData(null);
        }
    }
}
