/*
 * Drives the app's account screens under Robolectric through a Phone, the way a user would. Each
 * test opens the app or a deep link, types into forms and clicks, then waits with await or
 * awaitScreen for the asynchronous server round trip. It then checks three things together: the
 * screen on top, the records in the stub server's store and the Session singleton. Some tests
 * change store records first to steer which screen sign-in leads to, and
 * AccountSupport.SolvedCaptcha is installed as a shadow for the whole class.
 */
package com.bravelin.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.session.Session;
import com.bravelin.tools.alarm.NotifyService;
import com.bravelin.view.activity.MainActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.activity.user.LoginCodeActivity;
import com.bravelin.view.activity.user.LoginFacebookActivity;
import com.bravelin.view.activity.user.LoginOnboardingActivity;
import com.bravelin.view.activity.user.LoginPreregisterActivity;
import com.bravelin.view.activity.user.LoginRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.Servers;
import stubserver.Store;

import static com.bravelin.jobs.AccountSupport.await;
import static com.bravelin.jobs.AccountSupport.awaitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account, sign-in, confirmation, profile, onboarding, logout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class, shadows = AccountSupport.SolvedCaptcha.class)
public class AccountTest {
    /**
     * JUnit builds a new instance for each test, so each test drives its own Phone.
     */
    private final Phone phone = new Phone();

    /** From the welcome screen to the sign-up or sign-in form. */
    private Activity form(int button) {
        // Opens the app with no deep link, on the screen that holds the sign-up and sign-in
        // buttons.
        Activity welcome = phone.open(null);
        welcome.findViewById(button).performClick();
        // The form is whatever screen settle hands back after the click and 1000 ms of settling;
        // callers check its class where that matters.
        return phone.settle(1000);
    }

    /**
     * The cast fails if the id is not an EditText, so a layout change breaks the test loudly.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void signUpWithEmailMakesAccountAndAsksForCode() {
        // A fresh address, so no stored account collides with the sign-up.
        String email = AccountSupport.newEmail();
        Activity form = form(R.id.sign_up);
        assertEquals(LoginPreregisterActivity.class, form.getClass());
        type(form, R.id.email, email);
        type(form, R.id.password, "Secret123");
        form.findViewById(R.id.next).performClick();

        // The sign-up request is asynchronous, so the test waits for the code screen before
        // reading the store.
        Activity screen = awaitScreen(phone, LoginCodeActivity.class);
        assertEquals(LoginCodeActivity.class, screen.getClass());
        // The store must show the account with the typed password and an issued email code, and
        // the session must hold the email and still need confirmation.
        Store.User user = Servers.store().userByLogin(email);
        assertEquals("Secret123", user.password);
        assertNotNull(Servers.store().code(email, "email"));
        assertEquals(email, Session.instance().getEmail());
        assertTrue(Session.instance().requiresEmailConfirmation());
    }

    @Test
    public void signUpWithTakenEmailShowsErrorAndMakesNoAccount() {
        // Counted first so the test can show that the failed sign-up added no user.
        int accounts = Servers.store().users().size();
        Activity form = form(R.id.sign_up);
        // AccountSupport.EMAIL is used here as an address already taken in the store.
        type(form, R.id.email, AccountSupport.EMAIL);
        type(form, R.id.password, "Secret123");
        form.findViewById(R.id.next).performClick();

        // The error appears only after the server replies; waiting on non-empty text avoids
        // reading it too early.
        await(phone, () -> text(form, R.id.email_error_text).length() > 0);
        assertEquals(form.getString(R.string.register_error_email_exists), text(form, R.id.email_error_text));
        assertEquals(accounts, Servers.store().users().size());
        assertFalse(Session.instance().exists());
    }

    @Test
    public void signInWithPasswordOpensSessionAndGoesOn() {
        // Without this flag the account counts as not onboarded, so sign-in leads to onboarding
        // rather than the main screen.
        Servers.store().userByLogin("tom@example.org").data.remove("onboarding_completed");
        signInThroughForm("tom@example.org", "secret2");

        Activity screen = awaitScreen(phone, LoginOnboardingActivity.class);
        assertEquals(LoginOnboardingActivity.class, screen.getClass());
        assertEquals(Servers.store().userByLogin("tom@example.org").id, Session.instance().getId());
        // The session's token must map back to a stored user, which shows the token came from this
        // server.
        assertNotNull(Servers.store().userByToken(Session.instance().getToken()));
    }

    @Test
    public void signInWithWrongPasswordShowsErrorWithoutSession() {
        Activity form = form(R.id.sign_in);
        type(form, R.id.email, "tom@example.org");
        type(form, R.id.password, "wrong-password");
        form.findViewById(R.id.next).performClick();

        await(phone, () -> text(form, R.id.password_error_text).length() > 0);
        assertEquals(form.getString(R.string.login_error_incorrect_password), text(form, R.id.password_error_text));
        assertFalse(Session.instance().exists());
        // A failed sign-in leaves the user on the sign-in screen.
        assertEquals(LoginActivity.class, phone.top().getClass());
    }

    @Test
    public void forgotPasswordSendsResetCode() {
        Store.User tom = Servers.store().userByLogin("tom@example.org");
        // Any earlier reset code is removed so the wait below can pass only once a new one is
        // made.
        tom.codes.remove("password");
        Activity form = form(R.id.sign_in);
        type(form, R.id.email, "tom@example.org");
        form.findViewById(R.id.action_forgot_password).performClick();

        await(phone, () -> tom.codes.containsKey("password"));
        assertNotNull(tom.codes.get("password"));
        // Success shows as a toast that names the address.
        assertEquals(form.getString(R.string.authentication_change_password_old_reset_email_success, "tom@example.org"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unconfirmedSignInIsSentToCodeScreen() {
        String email = AccountSupport.newEmail();
        // Registered but never confirmed, so the account still waits for its code.
        AccountSupport.register(email, "Secret123");
        Activity form = form(R.id.sign_in);
        type(form, R.id.email, email);
        type(form, R.id.password, "Secret123");
        form.findViewById(R.id.next).performClick();

        assertEquals(LoginCodeActivity.class, awaitScreen(phone, LoginCodeActivity.class).getClass());
        assertTrue(Session.instance().requiresLoginConfirmation());
    }

    @Test
    public void codeFromEmailConfirmsAccount() {
        String email = AccountSupport.newEmail();
        Store.User user = AccountSupport.register(email, "Secret123");
        // Signed in behind the UI, so opening the app should resume at the code screen.
        AccountSupport.signIn(email, "Secret123");
        phone.open(null);
        Activity screen = awaitScreen(phone, LoginCodeActivity.class);
        assertEquals(LoginCodeActivity.class, screen.getClass());

        Activity codeScreen = screen;
        // Types a code sure to differ from the stored one: 111111 if the store holds 000000,
        // otherwise 000000.
        type(codeScreen, R.id.code, "000000".equals(user.codes.get("email")) ? "111111" : "000000");
        codeScreen.findViewById(R.id.next).performClick();
        await(phone, () -> text(codeScreen, R.id.code_error_text).length() > 0);
        assertEquals(codeScreen.getString(R.string.validation_invalid_code), text(codeScreen, R.id.code_error_text));

        // Now the real stored code, which confirms the email and is then removed from the store.
        type(codeScreen, R.id.code, Servers.store().code(email, "email"));
        codeScreen.findViewById(R.id.next).performClick();
        screen = awaitScreen(phone, LoginRegisterActivity.class);
        assertEquals(LoginRegisterActivity.class, screen.getClass());
        assertTrue(user.info.get("email_confirmed").getAsBoolean());
        assertNull(user.codes.get("email"));
        assertFalse(Session.instance().requiresLoginConfirmation());
    }

    @Test
    public void firstRunOnboardingSavesMusicStylesAndCompletes() throws InterruptedException {
        // Cleared so that sign-in leads into onboarding.
        Servers.store().userByLogin("tom@example.org").data.remove("onboarding_completed");
        signInThroughForm("tom@example.org", "secret2");
        Activity screen = awaitScreen(phone, LoginOnboardingActivity.class);
        // Permissions are granted before the location and notification steps are clicked through.
        shadowOf(screen.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.POST_NOTIFICATIONS");
        screen.findViewById(R.id.next).performClick(); // location
        phone.settle(1500);
        screen.findViewById(R.id.next).performClick(); // notifications
        phone.settle(1500);
        RecyclerView styles = screen.findViewById(R.id.recycler_music_styles_full);
        // Position 1 of the style list is brought into view, where the first subitem found is
        // expected to be Techno.
        styles.scrollToPosition(1);
        phone.settle(300);
        TextView techno = (TextView) screen.findViewById(R.id.subitem);
        assertEquals("Techno", techno.getText().toString());
        techno.performClick();
        screen.findViewById(R.id.next).performClick();

        // A phone shows the summary for about two seconds while the queued completion reaches the server; wait for it in
        // real time before the phone's clock runs on to the main screen, whose status check reads the flag back.
        Store.User tom = Servers.store().userByLogin("tom@example.org");
        // Polls the store under its lock in real time, every 20 ms for up to 30 s; on timeout the
        // loop just ends and the await below still checks the flag.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            synchronized (Servers.store()) {
                if (tom.data.has("onboarding_completed")) break;
            }
        }
        // Then waits on the phone for the main screen and the saved techno preference.
        screen = await(phone, () -> tom.data.has("onboarding_completed") && tom.info.getAsJsonObject("settings")
                .getAsJsonObject("preferences").has("techno") && phone.top() instanceof MainActivity);
        assertEquals(MainActivity.class, screen.getClass());
        // The picked style is saved as 100 and an unpicked one as 0.
        assertEquals(100, tom.info.getAsJsonObject("settings").getAsJsonObject("preferences").get("techno").getAsInt());
        assertEquals(0, tom.info.getAsJsonObject("settings").getAsJsonObject("preferences").get("house").getAsInt());
        assertTrue(Session.instance().getOnboardingCompleted());
    }

    // The drawer is locked shut (AppDrawerLayout), so logout is reached from the own page's settings sheet
    @Test
    public void logoutFromSettingsEndsSessionAndShowsWelcome() throws Exception {
        SettingsSupport.signIn();
        // following a performance on the line-up sets its reminder, which logout must cancel
        Activity lineup = phone.open("beappic://event/100/lineup");
        assertTrue(WalletSupport.waitForText(phone, "Kira Nova"));
        WalletSupport.inRow(lineup, "Kira Nova", R.id.follow).performClick();
        // Checked before logout so that the false result at the end shows logout cancelled the
        // reminder.
        assertTrue(reminderSet());
        Activity main = phone.open(null);
        assertEquals(MainActivity.class, main.getClass());
        // Opens the user's own page, from which the settings sheet holding logout is reached.
        main.findViewById(R.id.action_profile_edit).performClick();
        assertEquals(PageActivity.class, awaitScreen(phone, PageActivity.class).getClass());
        await(phone, () -> EventSupport.find(R.id.follow) != null && EventSupport.find(R.id.follow).isShown());
        EventSupport.find(R.id.follow).performClick();
        phone.settle(500);
        EventSupport.find(R.id.action_logout).performClick();
        phone.settle(500);
        // Confirms the logout dialog.
        EventSupport.find(R.id.ok_button).performClick();

        // Logout lands on LoginFacebookActivity.
        Activity screen = awaitScreen(phone, LoginFacebookActivity.class);
        assertEquals(LoginFacebookActivity.class, screen.getClass());
        assertFalse(Session.instance().exists());
        // The reminder set at the start must be gone.
        assertFalse(reminderSet());
    }

    /** Whether an alarm that starts NotifyService is scheduled. */
    private static boolean reminderSet() {
        // Scans every alarm held by Robolectric's AlarmManager shadow and skips any without a
        // PendingIntent operation. The first alarm whose saved intent targets NotifyService by
        // class name counts; with none, the result is false.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent target = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (target != null && target.getComponent() != null && NotifyService.class.getName().equals(target.getComponent().getClassName()))
                return true;
        }
        return false;
    }

    @Test
    public void refusedTokenClearsSessionOnStart() {
        // Signs in behind the UI, then revokes the token in the store so the server refuses it
        // when the app starts.
        AccountSupport.signIn();
        Servers.store().revokeToken(Session.instance().getToken());
        phone.open(null);

        // The session is cleared asynchronously after the refused request, hence the wait.
        await(phone, () -> !Session.instance().exists());
        assertFalse(Session.instance().exists());
    }

    /**
     * Does not wait; callers await the screen the sign-in leads to.
     */
    private void signInThroughForm(String email, String password) {
        Activity form = form(R.id.sign_in);
        type(form, R.id.email, email);
        type(form, R.id.password, password);
        form.findViewById(R.id.next).performClick();
    }
}
