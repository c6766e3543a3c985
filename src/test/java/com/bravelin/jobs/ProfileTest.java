/*
 * Drives the app's account screens end to end under Robolectric against the stub server, whose
 * Store is seeded and read directly to set up users and to check what the app wrote. Each test
 * opens a screen on a fresh Phone, taps views as a person would, and uses settle and await to let
 * posted work and server answers finish before checking results. The private helpers chain
 * together: step finds the current register page, pick and nameStep fill it in, and facebookButton
 * must run before facebookAllows, because the latter plays the SDK's reply to the login the former
 * started.
 */
package com.bravelin.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.adapters.LoginRegisterTabsPagerAdapter;
import com.bravelin.adapters.OnboardingTabsPagerAdapter;
import com.bravelin.api.contracts.RegisterSession;
import com.bravelin.session.Session;
import com.bravelin.tracking.FirebaseDynamicLinksManager;
import com.bravelin.view.activity.MainActivity;
import com.bravelin.view.activity.OnboardingActivity;
import com.bravelin.view.activity.user.LoginOnboardingActivity;
import com.bravelin.view.activity.user.LoginFacebookActivity;
import com.bravelin.view.activity.user.LoginRegisterActivity;
import com.bravelin.view.activity.wingame.WinGamePromoActivity;
import com.bravelin.view.widget.FacebookWidget;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginResult;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.Servers;
import stubserver.Store;

import static com.bravelin.jobs.AccountSupport.await;
import static com.bravelin.jobs.AccountSupport.awaitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Accounts, the rest: Facebook sign-in, profile details, the older onboarding wizard. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class, shadows = AccountSupport.SolvedCaptcha.class)
public class ProfileTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own Phone and starts from
     * no open screens.
     */
    private final Phone phone = new Phone();

    /** The view of the register screen's current step. */
    private static View step(Activity screen) {
        // The adapter hands out a base fragment per position, so the view of the current item
        // holds the inputs of the step shown now; callers call step again after every page change
        // rather than keeping the view, because each step is a different fragment.
        ViewPager pager = screen.findViewById(R.id.pager);
        return ((LoginRegisterTabsPagerAdapter) pager.getAdapter()).getBaseFragment(pager.getCurrentItem()).getView();
    }

    /** Taps the row of the step's list that shows text. */
    private void pick(Activity screen, String text) {
        RecyclerView list = step(screen).findViewById(R.id.recycler);
        // Only rows currently laid out in the RecyclerView are searched, and every row whose label
        // matches is clicked, so a duplicate label would be clicked twice.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.text);
            if (text.contentEquals(label.getText())) list.getChildAt(i).performClick();
        }
        // The settle after the loop gives the pager time to move on, so the next call to step sees
        // the following page.
        phone.settle(1000);
    }

    /** Fills the name step: names, birth date through the date picker, city through the geocoder's list. */
    private void nameStep(Activity screen, String first, String last, int year, int month, int day, String cityTerm) {
        View step = step(screen);
        ((EditText) step.findViewById(R.id.first_name)).setText(first);
        ((EditText) step.findViewById(R.id.last_name)).setText(last);
        // The birth date field opens the DatePickerDialog found under the tag "date"; choosing a
        // day only sets the picker, and the OK click below is what hands the date back to the
        // form.
        step.findViewById(R.id.birth_date).performClick();
        phone.settle(500);
        DatePickerDialog picker = (DatePickerDialog) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("date");
        // Months here are zero-based, as the picker's are: newAccountFillsInProfileAndGoesOn
        // passes 5 and expects month 06 in the stored birth date.
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        phone.settle(500);
        AutoCompleteTextView city = step.findViewById(R.id.city);
        city.requestFocus();
        city.setText(cityTerm);
        // Waits until the autocomplete adapter holds suggestions for the partial term, otherwise
        // the list opened next would be empty.
        await(phone, () -> city.getAdapter().getCount() > 0);
        step.findViewById(R.id.country_container).performClick(); // opens the city list
        phone.settle(300);
        // The list is reached from a row's standard text1 view by climbing its parents up to the
        // ListView, and position 0 is clicked, so the first suggestion wins; the store then holds
        // that suggestion's full city name, not the typed term.
        View row = EventSupport.find(android.R.id.text1);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ((ListView) row.getParent()).performItemClick(row, 0, 0);
        phone.settle(500);
    }

    /** A Facebook user who has an account here (profile complete, onboarding done), signed out. */
    private static Store.User facebookMember(String fbId) {
        // Registers a password account on the server store only and fills in the fields that count
        // as a finished profile and onboarding, with the given Facebook id on it, so a Facebook
        // login with that id is matched to this user.
        Store.User user = AccountSupport.register(AccountSupport.newEmail(), "Secret123");
        user.info.addProperty("email_confirmed", true);
        user.info.addProperty("first_name", "Finn");
        user.info.addProperty("last_name", "Bakker");
        user.info.addProperty("birth_date", "1993-09-21");
        user.info.addProperty("fb_id", fbId);
        user.data.addProperty("onboarding_completed", true);
        return user;
    }

    /**
     * The welcome screen's Facebook button; returns the permissions of the Facebook login it starts
     * (the SDK's own login screen, which the phone brings up, closes at once here: Facebook is not here).
     */
    private Set<String> facebookButton(Activity welcome) {
        // A one-element array lets the lambda hand back the intent; the lifecycle callback records
        // whichever activity is started with the SDK's login request extra.
        Intent[] login = new Intent[1];
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback((activity, stage) -> {
            if (activity.getIntent().hasExtra("com.facebook.LoginFragment:Request")) login[0] = activity.getIntent();
        });
        welcome.findViewById(R.id.facebook).performClick();
        await(phone, () -> login[0] != null);
        Bundle request = login[0].getBundleExtra("com.facebook.LoginFragment:Request");
        // The permissions are those in the request the app built, which is how the tests see which
        // ones the app asked for after reading the server's settings.
        return ((LoginClient.Request) request.getParcelable("request")).getPermissions();
    }

    /** What the SDK does when the person allows the login: sets the token and hands the result to the app's callback. */
    private static void facebookAllows(Activity welcome, String fbId, String... granted) throws Exception {
        Set<String> permissions = new HashSet<>(Arrays.asList(granted));
        // The token carries the given id as its user id and exactly the granted set; its string,
        // "token-" plus the id, is what the first test expects the server to store.
        AccessToken token = new AccessToken("token-" + fbId, FacebookSdk.getApplicationId(), fbId, permissions, null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        AccessToken.setCurrentAccessToken(token);
        // The widget is a private field of LoginFacebookActivity, reached by reflection so its
        // onSuccess can be called as the SDK would; renaming the field breaks these tests.
        Field widget = LoginFacebookActivity.class.getDeclaredField("mFacebookWidget");
        widget.setAccessible(true);
        ((FacebookWidget) widget.get(welcome)).onSuccess(new LoginResult(token, permissions, new HashSet<>()));
    }

    @Test
    public void facebookSignInAsksServerPermissionsAndOpensSession() throws Exception {
        // A member already linked to this Facebook id exists, so the login is accepted, the main
        // screen opens and the session belongs to that user.
        Store.User finn = facebookMember("fb-1001");
        Activity welcome = phone.open(null);
        assertEquals(LoginFacebookActivity.class, welcome.getClass());
        Set<String> asked = facebookButton(welcome);
        assertTrue(asked.containsAll(Arrays.asList("public_profile", "email", "user_friends")));
        assertFalse(asked.contains("user_likes")); // turned off on the server

        facebookAllows(welcome, "fb-1001", "public_profile", "email", "user_friends");

        assertEquals(MainActivity.class, awaitScreen(phone, MainActivity.class).getClass());
        assertEquals(finn.id, Session.instance().getId());
        assertEquals("token-fb-1001", finn.str("fb_access_token"));
    }

    @Test
    public void facebookSelectorListsMissingPermissionAndDecliningIt() throws Exception {
        // Only public_profile and email are granted, so instead of finishing sign-in the app first
        // shows its permission selector, which the await detects by its cancel button.
        facebookMember("fb-1002");
        Activity welcome = phone.open(null);
        facebookButton(welcome);
        facebookAllows(welcome, "fb-1002", "public_profile", "email");
        await(phone, () -> EventSupport.find(R.id.cancel) != null);

        RecyclerView list = (RecyclerView) EventSupport.find(R.id.recycler);
        List<String> shown = new ArrayList<>();
        View friends = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            // Rows with no visible name are skipped; friends ends up as the last shown row, which,
            // when the assertion below holds, is the only one.
            if (name == null || !name.isShown()) continue;
            shown.add(name.getText().toString());
            friends = list.getChildAt(i);
        }
        assertEquals(Arrays.asList("Friends"), shown); // e-mail is granted already, likes is turned off on the server
        friends.performClick(); // declines it
        // After declining, the selector's Facebook button goes on with sign-in, and the account is
        // still found by its Facebook id.
        EventSupport.find(R.id.facebook).performClick();

        assertEquals(MainActivity.class, awaitScreen(phone, MainActivity.class).getClass());
        assertEquals("fb-1002", Servers.store().userById(String.valueOf(Session.instance().getId())).str("fb_id"));
    }

    @Test
    public void refusedFacebookSignInGoesToRegistration() throws Exception {
        // The user count taken before the login proves that the refused login creates no account.
        int accounts = Servers.store().users().size();
        Activity welcome = phone.open(null);
        facebookButton(welcome);
        // No user in the store has this id, so the server refuses the login and the app falls back
        // to registration, keeping the Facebook data in its register session.
        facebookAllows(welcome, "fb-2001", "public_profile", "email", "user_friends");

        Activity screen = awaitScreen(phone, LoginRegisterActivity.class);
        assertEquals(LoginRegisterActivity.class, screen.getClass());
        assertEquals(welcome.getString(R.string.login_facabook_not_allowed), ShadowToast.getTextOfLatestToast());
        assertTrue(((LoginRegisterActivity) screen).getSession().isModeFacebook());
        assertEquals("fb-2001", ((LoginRegisterActivity) screen).getSession()._data.fb_id);
        assertFalse(Session.instance().exists());
        assertEquals(accounts, Servers.store().users().size());
    }

    @Test
    public void newAccountFillsInProfileAndGoesOn() {
        String email = AccountSupport.newEmail();
        // A confirmed account with no profile fields yet, so signing in leads to the register
        // screen's steps instead of the main screen.
        Store.User user = AccountSupport.register(email, "Secret123");
        user.info.addProperty("email_confirmed", true);
        Activity welcome = phone.open(null);
        welcome.findViewById(R.id.sign_in).performClick();
        Activity form = phone.settle(1000);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText("Secret123");
        form.findViewById(R.id.next).performClick();
        Activity screen = awaitScreen(phone, LoginRegisterActivity.class);
        assertEquals(LoginRegisterActivity.class, screen.getClass());
        phone.settle(1000);

        // The first two steps are list choices; the install reason and source checked at the end
        // come from these two picks.
        pick(screen, "Find events");
        pick(screen, "A friend");
        nameStep(screen, "Eva", "Smit", 1998, 5, 14, "Utre");
        screen.findViewById(R.id.next).performClick();
        phone.settle(1000);
        step(screen).findViewById(R.id.photo_placeholder).performClick(); // the system's photo picker, then the crop
        phone.settle(500);
        // phone.pick answers the system photo picker with this bitmap; the await waits until the
        // crop has finished and the photo view is shown.
        phone.pick(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        await(phone, () -> step(screen).findViewById(R.id.photo).getVisibility() == View.VISIBLE);
        step(screen).findViewById(R.id.gender_male_text).performClick();
        screen.findViewById(R.id.next).performClick();

        assertEquals(LoginOnboardingActivity.class, awaitScreen(phone, LoginOnboardingActivity.class).getClass());
        assertTrue(String.valueOf(user.str("profile_photo")).endsWith(".jpg"));
        assertEquals("Eva", user.str("first_name"));
        assertEquals("Smit", user.str("last_name"));
        assertEquals("1998-06-14", user.str("birth_date"));
        assertEquals("Utrecht", user.str("city"));
        assertEquals("NL", user.str("country"));
        assertEquals(1, user.info.get("gender").getAsInt());
        // Reads back the install reason and source the app saved from the two list choices made at
        // the start.
        RegisterSession install = FirebaseDynamicLinksManager.getInstallReasonInstallSource(null);
        assertEquals("events", install._install_reason);
        assertEquals("friend", install._install_source);
    }

    @Test
    public void editProfileLinkSavesNewDetails() {
        Store.User anna = AccountSupport.member();
        phone.open(null);
        // The main screen is opened first so the link is handled in a signed-in session; for this
        // member the edit flow begins at the name step, with no list choices before it.
        Activity screen = phone.open("beappic://profile/edit");
        assertEquals(LoginRegisterActivity.class, screen.getClass());
        phone.settle(1000);

        nameStep(screen, "Anna", "de Vries", 1995, 3, 2, "Rotter");
        screen.findViewById(R.id.next).performClick();
        phone.settle(1000);
        step(screen).findViewById(R.id.gender_female_text).performClick();
        screen.findViewById(R.id.next).performClick();

        assertEquals(MainActivity.class, awaitScreen(phone, MainActivity.class).getClass());
        assertEquals("de Vries", anna.str("last_name"));
        assertEquals("Rotterdam", anna.str("city"));
        // Female is stored as 2, while the male choice in newAccountFillsInProfileAndGoesOn is
        // stored as 1.
        assertEquals(2, anna.info.get("gender").getAsInt());
    }

    // Reached through WinGamePromoActivity's own start helper (the app's main screens come only after
    // the newer onboarding, which completes it); a wrong invitation code is refused and keeps the wizard at the claim step
    @Test
    public void wizardFromWinGameKeepsCodeAndRefusesWrongOne() {
        Store.User user = AccountSupport.member();
        // Onboarding is marked unfinished both on the server and in the local session, so the
        // promo helper leads into the older wizard.
        user.data.remove("onboarding_completed");
        Session.instance().setOnboardingCompleted(false);
        Activity first = phone.open(null);
        WinGamePromoActivity.startActivity(first, "WIN123");
        OnboardingActivity wizard = (OnboardingActivity) awaitScreen(phone, OnboardingActivity.class);
        ViewPager pager = wizard.findViewById(R.id.pager);
        OnboardingTabsPagerAdapter steps = (OnboardingTabsPagerAdapter) pager.getAdapter();
        assertEquals(OnboardingActivity.Session.REASON_CLAIM, wizard.getSession().reason); // the reason follows from the code

        wizard.findViewById(R.id.next_button).performClick(); // welcome
        phone.settle(1000);
        assertEquals(OnboardingTabsPagerAdapter.ID_CLAIM, steps.getItemStaticId(pager.getCurrentItem()));
        assertEquals("WIN123", ((TextView) EventSupport.find(R.id.promo)).getText().toString());
        EventSupport.find(R.id.claim_button).performClick();
        // Claiming with a code the server refuses makes it count a failed invitation; waiting for
        // that counter ensures the answer has arrived before next is pressed.
        await(phone, () -> user.data.has("code_fails") && user.data.getAsJsonObject("code_fails").has("invitations"));
        wizard.findViewById(R.id.next_button).performClick();
        phone.settle(1000);

        // Exactly one failure is counted, no invitation is recorded, and the refusal keeps the
        // pager on the claim step.
        assertEquals(1, user.data.getAsJsonObject("code_fails").get("invitations").getAsInt());
        assertFalse(user.data.has("invited_to"));
        assertEquals(OnboardingTabsPagerAdapter.ID_CLAIM, steps.getItemStaticId(pager.getCurrentItem()));
    }
}
