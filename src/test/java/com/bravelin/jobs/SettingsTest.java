/*
 * End-to-end tests of settings, account and drawer jobs. Each test signs in a fresh account
 * through SettingsSupport and opens a screen by its link or from the drawer. It then works the
 * screen's views and dialogs and checks both what is shown and what the app's requests changed in
 * the store. Waits poll the store or views through SettingsSupport.until, and store reads take the
 * store's lock. Private helpers find a pager page, the newest dialog or a WebView.
 */
package com.bravelin.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.api.contracts.LoginMethodsResponse;
import com.bravelin.api.contracts.LoginMethodsTokenResponse;
import com.bravelin.view.activity.CommunicationActivity;
import com.bravelin.session.Session;
import com.bravelin.view.activity.CommunicationEmailUpdateActivity;
import com.bravelin.view.activity.MainActivity;
import com.bravelin.view.activity.chat.ChatsActivity;
import com.bravelin.view.activity.PreferencesMusicActivity;
import com.bravelin.view.activity.PrivacyActivity;
import com.bravelin.view.activity.WebViewActivity;
import com.bravelin.view.activity.shop.InviteActivity;
import com.bravelin.view.activity.user.LoginChangePasswordActivity;
import com.bravelin.view.activity.user.LoginFacebookActivity;
import com.bravelin.view.activity.user.LoginsActivity;
import com.bravelin.view.activity.user.LoginsUpdateActivity;
import com.bravelin.view.fragment.changepassword.LoginChangePassword01OldFragment;
import com.bravelin.view.fragment.changepassword.LoginChangePassword02NewFragment;
import com.bravelin.view.activity.user.LoginCodeActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Servers;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and help, and other jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class SettingsTest {
    private final Phone phone = new Phone();

    @After
    public void leave() {
        phone.close();
    }

    /** The server's settings group of the user ("general", "privacy" ...). */
    private static JsonObject settings(Store.User user, String group) {
        // Reads under the store's lock and returns a deep copy, so the caller's JSON does not
        // shift while the app keeps saving. With no settings object at all it returns an empty
        // object, so a has() check on it stays false and the poll keeps going.
        synchronized (Servers.store()) {
            JsonObject settings = user.info.getAsJsonObject("settings");
            return settings == null ? new JsonObject() : settings.getAsJsonObject(group).deepCopy();
        }
    }

    /** The newsletter switch is saved to the server; a contact e-mail is set and waits for its code. */
    @Test
    public void communicationSavesNewsletterAndContactEmail() throws Exception {
        Store.User user = SettingsSupport.signIn();
        Activity screen = phone.open("beappic://communication-settings");
        assertEquals(CommunicationActivity.class, screen.getClass());

        // The click makes the app save the switch. The poll reads the server's general group, up
        // to 30 seconds, until the newsletter value is 1. The assert that follows checks the
        // outcome.
        screen.findViewById(R.id.comm_newsletter).performClick();
        SettingsSupport.until(phone, 30000, () -> settings(user, "general").get("newsletter").getAsInt() == 1);
        assertEquals(1, settings(user, "general").get("newsletter").getAsInt());

        screen.findViewById(R.id.comm_contact_email_action).performClick();
        // settle runs the phone for a second and returns the top activity, which should be the
        // screen opened by the contact e-mail action.
        screen = phone.settle(1000);
        assertEquals(CommunicationEmailUpdateActivity.class, screen.getClass());
        ((EditText) screen.findViewById(R.id.email)).setText("news@example.org");
        screen.findViewById(R.id.next).performClick();
        screen = SettingsSupport.until(phone, 5000, () -> phone.top() instanceof LoginCodeActivity);
        assertEquals(LoginCodeActivity.class, screen.getClass());
        // Sending the address stores it as the contact e-mail straight away, with a code kept
        // under contact_email for the code screen.
        assertEquals("news@example.org", user.str("contact_email"));
        assertNotNull(user.codes.get("contact_email"));
    }

    /** The check-in switch is saved to the server's privacy settings. */
    @Test
    public void privacySavesCheckInSwitch() throws Exception {
        Store.User user = SettingsSupport.signIn();
        Activity screen = phone.open("beappic://privacy-settings");
        assertEquals(PrivacyActivity.class, screen.getClass());

        screen.findViewById(R.id.privacy_check_in).performClick();
        // The key may be missing until the save reaches the store, so its presence is polled
        // before its value is read as true.
        SettingsSupport.until(phone, 30000, () -> settings(user, "privacy").has("show_my_check_ins_in_visitors"));
        assertTrue(settings(user, "privacy").get("show_my_check_ins_in_visitors").getAsBoolean());
    }

    /** Deleting the account with a reason and its details removes it on the server, which keeps both, and signs out to the welcome screen. */
    @Test
    public void deleteAccountWithReasonSignsOut() throws Exception {
        Store.User user = SettingsSupport.signIn();
        Activity screen = phone.open("beappic://me/remove");
        assertEquals(PrivacyActivity.class, screen.getClass());

        // tap always acts on the newest dialog, so the order matters: the confirmation, then the
        // reason dialog, whose description is filled before its ok is tapped.
        tap(R.id.ok_button);     // confirm: delete
        tap(R.id.option_5);      // reason: other
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.description)).setText("Moving abroad");
        tap(R.id.ok_button);     // delete
        screen = SettingsSupport.until(phone, 5000, () -> phone.top() instanceof LoginFacebookActivity);
        assertEquals(LoginFacebookActivity.class, screen.getClass());
        // Three effects are checked: the user is gone from the store, the local session is
        // cleared, and a deleted_accounts row keeps the reason code and text. get(0) throws if no
        // row was written.
        assertNull(Servers.store().userById(String.valueOf(user.id)));
        assertFalse(Session.instance().exists());
        JsonObject deleted = Servers.store().where("deleted_accounts", "id", String.valueOf(user.id)).get(0);
        assertEquals("other", deleted.get("delete_reason_code").getAsString());
        assertEquals("Moving abroad", deleted.get("delete_reason_text").getAsString());
    }

    /** Tapping a music style selects it and saves it to the server's preferences. */
    @Test
    public void musicStyleIsSelectedAndSaved() throws Exception {
        Store.User user = SettingsSupport.signIn();
        Activity screen = phone.open("beappic://music-preferences");
        assertEquals(PreferencesMusicActivity.class, screen.getClass());

        // The predicate accepts every tag, so find returns the first subitem, which the next line
        // requires to read Techno.
        View techno = EventSupport.find(R.id.subitem, tag -> true);
        assertNotNull(techno);
        assertEquals("Techno", ((TextView) techno).getText().toString());
        techno.performClick();
        SettingsSupport.until(phone, 30000, () -> settings(user, "preferences").has("techno"));
        // A chosen style is saved under its lowercase key with the value 100, and the session's
        // music styles list it as well.
        assertEquals(100, settings(user, "preferences").get("techno").getAsInt());
        assertTrue(Session.instance().getMusicStyles().contains("techno"));
    }

    /**
     * The current password gives a token, the new password (twice) replaces it on the server;
     * a token the server no longer knows sends the user back to the current password.
     */
    @Test
    public void changePasswordFromOldToNew() throws Exception {
        Store.User user = SettingsSupport.signIn();
        Activity screen = phone.open("beappic://change-password");
        assertEquals(LoginChangePasswordActivity.class, screen.getClass());
        // The pager is kept across both rounds, so its current item can be polled after each tap.
        ViewPager pager = screen.findViewById(R.id.pager);
        // The new-password page is looked up once and reused in both rounds. page throws if that
        // fragment is not attached yet.
        View next = page(screen, LoginChangePassword02NewFragment.class);
        // Two rounds. In the first, the token is removed from the store before the new password is
        // sent, so the app must go back to page 0 with the invalid-token toast. The second round
        // repeats the flow and is not interrupted.
        for (boolean expired : new boolean[]{true, false}) {
            ((EditText) page(screen, LoginChangePassword01OldFragment.class).findViewById(R.id.text)).setText(SettingsSupport.PASSWORD);
            phone.settle(1200); // the screen takes one tap a second
            screen.findViewById(R.id.next).performClick();
            // The old password was accepted once the store holds a password token and the pager
            // has moved on to page 1.
            SettingsSupport.until(phone, 5000, () -> user.codes.containsKey("password") && pager.getCurrentItem() == 1);
            if (expired) synchronized (Servers.store()) {
                // Done under the store's lock, so the server no longer knows the token when the
                // new password is sent.
                user.codes.remove("password");
            }
            ((EditText) next.findViewById(R.id.text_1)).setText("Better#Pass7");
            ((EditText) next.findViewById(R.id.text_2)).setText("Better#Pass7");
            // A second pause, so the next tap also clears the one-tap-a-second limit.
            phone.settle(1200);
            screen.findViewById(R.id.next).performClick();
            if (expired) {
                // After the refused token, the pager is polled back to the first page before the
                // toast text is compared.
                SettingsSupport.until(phone, 5000, () -> pager.getCurrentItem() == 0);
                assertEquals(screen.getString(R.string.authentication_change_password_token_invalid), ShadowToast.getTextOfLatestToast());
            }
        }
        // Only the second round reaches this point. The screen finishing and the stored password
        // being the new one together show the change went through.
        SettingsSupport.until(phone, 5000, screen::isFinishing);
        assertTrue(screen.isFinishing());
        assertEquals("Better#Pass7", user.password);
    }

    /** A wrong current password is refused with its message and the password stays. */
    @Test
    public void changePasswordRefusesWrongOldPassword() throws Exception {
        Store.User user = SettingsSupport.signIn();
        Activity screen = phone.open("beappic://change-password");
        ((EditText) page(screen, LoginChangePassword01OldFragment.class).findViewById(R.id.text)).setText("not-my-password");
        screen.findViewById(R.id.next).performClick();
        // Waits for any toast. The asserts then require the wrong-password message, the pager
        // still on page 0 and the stored password unchanged.
        SettingsSupport.until(phone, 5000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.authentication_change_password_old_password_incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(SettingsSupport.PASSWORD, user.password);
    }

    /**
     * The e-mail, then the phone login is changed after the password check; the code screen names
     * the new address, refuses a wrong code, and the right one confirms it and returns to Logins. The
     * account has no form_version, so the code screen cannot fall back to the session's address.
     */
    @Test
    public void loginEmailAndPhoneChangedAfterPasswordCheck() throws Exception {
        Store.User user = SettingsSupport.signIn();
        // Removed after signIn has already signed in, so only the store's copy of the account
        // lacks form_version from here on.
        user.info.remove("form_version");
        Activity screen = loginsLoaded();
        assertTrue(Phone.texts(screen).contains(user.email()));

        for (String type : new String[]{"email", "phone"}) {
            boolean email = type.equals("email");
            // The phone number is +3161 followed by seven zero-padded digits of nanoTime modulo
            // 10,000,000. A nanoTime ending in 1234 gives the digits 0001234, so runs rarely reuse
            // a number.
            String address = email ? AccountSupport.newEmail() : String.format("+3161%07d", System.nanoTime() % 10000000), confirmed = email ? "email_confirmed" : "phone_number_confirmed";
            screen.findViewById(email ? R.id.item_email_action : R.id.item_phone_action).performClick();
            phone.settle(1200); // the screen takes one tap a second
            ((EditText) screen.findViewById(R.id.verification_password)).setText(SettingsSupport.PASSWORD);
            screen.findViewById(R.id.verification_continue).performClick();
            // The password check passes with the signed-in password and opens the update screen on
            // top.
            Activity update = SettingsSupport.until(phone, 5000, () -> phone.top() instanceof LoginsUpdateActivity);
            assertEquals(LoginsUpdateActivity.class, update.getClass());
            ((EditText) update.findViewById(email ? R.id.email : R.id.phone)).setText(address);
            update.findViewById(R.id.next).performClick();
            Activity code = SettingsSupport.until(phone, 5000, () -> phone.top() instanceof LoginCodeActivity);
            assertEquals(LoginCodeActivity.class, code.getClass());
            // Once the new address is sent, the store already holds it, marked unconfirmed, with a
            // code under the type's key.
            assertEquals(address, email ? user.email() : user.phone());
            assertFalse(user.info.get(confirmed).getAsBoolean());
            assertNotNull(user.codes.get(type));
            assertEquals(code.getString(email ? R.string.login_code_email_description_format : R.string.login_code_phone_description_format, address),
                    ((TextView) code.findViewById(R.id.description)).getText().toString());

            ((EditText) code.findViewById(R.id.code)).setText("000000".equals(user.codes.get(type)) ? "111111" : "000000");
            phone.settle(1200);
            code.findViewById(R.id.next).performClick();
            TextView error = code.findViewById(R.id.code_error_text);
            // An empty error text means the refusal has not been shown yet, so the poll waits for
            // the text to be non-empty.
            SettingsSupport.until(phone, 5000, () -> error.getText().length() > 0);
            assertEquals(code.getString(R.string.validation_invalid_code), error.getText().toString());

            ((EditText) code.findViewById(R.id.code)).setText(user.codes.get(type));
            // The real code from the store has just been typed. The pause keeps this tap apart
            // from the refused one.
            phone.settle(1200);
            code.findViewById(R.id.next).performClick();
            // Waits until Logins is on top and shows the new address. screen is reassigned, so the
            // next round starts from this reloaded screen.
            screen = SettingsSupport.until(phone, 5000, () -> phone.top() instanceof LoginsActivity && Phone.texts(phone.top()).contains(address));
            assertTrue(user.info.get(confirmed).getAsBoolean());
            assertEquals(LoginsActivity.class, screen.getClass());
            assertTrue(Phone.texts(screen).contains(address));
        }
    }

    /** A wrong password at the check is refused with a readable message, opens no change and the e-mail stays. */
    @Test
    public void loginChangeRefusesWrongPassword() throws Exception {
        Store.User user = SettingsSupport.signIn();
        String email = user.email();
        Activity screen = loginsLoaded();
        screen.findViewById(R.id.item_email_action).performClick();
        phone.settle(1200); // the screen takes one tap a second
        ((EditText) screen.findViewById(R.id.verification_password)).setText("not-my-password");
        screen.findViewById(R.id.verification_continue).performClick();
        SettingsSupport.until(phone, 5000, () -> ShadowToast.getLatestToast() != null);
        // The refusal comes as this fixed English toast text, not as a string resource.
        assertEquals("Incorrect password.", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginsActivity.class, phone.top().getClass());
        // No change was opened: Logins stays on top, the user's data has no login_methods_token,
        // and the e-mail is unchanged.
        assertFalse(user.data.has("login_methods_token"));
        assertEquals(email, user.email());
    }

    /** An account without a password that adds one with its new e-mail sends it only once both fields match. */
    @Test
    public void loginPasswordSentOnlyWhenRepeatMatches() throws Exception {
        Store.User user = SettingsSupport.signIn();
        // The login method and token are built by hand to start the update screen directly. The
        // same token is stored in the user's data under the lock, and the password is cleared so
        // the account has none.
        LoginMethodsResponse.LoginMethod method = new LoginMethodsResponse.LoginMethod();
        method.method = "email";
        method.value = user.email();
        LoginMethodsTokenResponse token = new LoginMethodsTokenResponse();
        synchronized (Servers.store()) {
            user.password = null;
            token.token = "token-j50";
            user.data.addProperty("login_methods_token", token.token);
        }
        // The screen starts with the hand-made method and token and the flag true. After the
        // e-mail step, the same screen shows the two password fields.
        Activity update = WalletSupport.start(phone, LoginsUpdateActivity.getStartIntent(RuntimeEnvironment.getApplication(), method, token, true));
        ((EditText) update.findViewById(R.id.email)).setText(AccountSupport.newEmail());
        SocialSupport.tap(phone, update.findViewById(R.id.next));
        ((EditText) update.findViewById(R.id.text_1)).setText("Typed1234");
        ((EditText) update.findViewById(R.id.text_2)).setText("Typed1235");
        // The repeat differs by one character, so this tap must not set the password. The stored
        // password can only end as the matching pair sent next.
        SocialSupport.tap(phone, update.findViewById(R.id.next));
        ((EditText) update.findViewById(R.id.text_1)).setText("Chosen123");
        ((EditText) update.findViewById(R.id.text_2)).setText("Chosen123");
        SocialSupport.tap(phone, update.findViewById(R.id.next));
        // The code screen opening after the matching pair, together with the stored password,
        // shows only that pair was sent.
        assertEquals(LoginCodeActivity.class, SettingsSupport.until(phone, 5000, () -> phone.top() instanceof LoginCodeActivity).getClass());
        assertEquals("Chosen123", user.password);
    }

    /** The drawer's feedback row takes a comment, which the server records as the user's rating. */
    @Test
    public void feedbackFromDrawerIsSent() throws Exception {
        Store.User user = SettingsSupport.signIn();
        // open(null) opens the app without a link, which lands on the main screen.
        Activity main = phone.open(null);
        assertEquals(MainActivity.class, main.getClass());

        drawer(main, R.id.action_feedback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.description)).setText("More techno please");
        dialog.findViewById(R.id.ok_button).performClick();
        // A comment sent from this dialog is stored as a dislike rating carrying the comment, and
        // the session then counts the app as rated.
        SettingsSupport.until(phone, 30000, () -> user.data.has("app_rating"));
        JsonObject rating = user.data.getAsJsonObject("app_rating");
        assertEquals("dislike", rating.get("status").getAsString());
        assertEquals("More techno please", rating.get("comment").getAsString());
        assertTrue(Session.instance().isRated());
    }

    /** The drawer's FAQ row opens the in-app web view on the FAQ page. */
    @Test
    public void faqOpensInWebView() throws Exception {
        SettingsSupport.signIn();
        Activity main = phone.open(null);
        Activity screen = drawer(main, R.id.action_faq);
        assertEquals(WebViewActivity.class, screen.getClass());
        // The WebView is found by walking the whole decor view, since it is not looked up by id.
        WebView web = findWebView(screen.getWindow().getDecorView());
        // Robolectric's WebView shadow records the last URL passed to loadUrl, which must be the
        // FAQ URL resource.
        assertEquals(screen.getString(R.string.faq_url), shadowOf(web).getLastLoadedUrl());
    }

    /** The drawer's invite-friends row opens the invite screen, which shows the user's referral code. */
    @Test
    public void inviteFriendsFromDrawerShowsReferralCode() throws Exception {
        Store.User user = SettingsSupport.signIn();
        Activity main = phone.open(null);
        Activity screen = drawer(main, R.id.action_facebook_invite_shop);
        assertEquals(InviteActivity.class, screen.getClass());
        TextView code = screen.findViewById(R.id.code);
        // The code arrives from the server, so the poll waits until the text is non-empty.
        SettingsSupport.until(phone, 30000, () -> code.getText().length() > 0);
        // The code is EVA, the first name signIn set, in capitals, followed by the user's id. For
        // example, id 42 gives EVA42.
        assertEquals("EVA" + user.id, code.getText().toString());
    }

    /** Opens the drawer from the bottom bar's "more", taps its row id and lets the drawer close; returns the top screen. */
    private Activity drawer(Activity main, int id) {
        // Frames are drawn after opening and after the tap, because the drawer's slide only
        // advances while it draws. settle then returns the screen the row opened, or the main
        // screen if it opened none.
        main.findViewById(R.id.action_more).performClick();
        SettingsSupport.frames(phone, main, 1000);
        main.findViewById(id).performClick();
        SettingsSupport.frames(phone, main, 1000);
        return phone.settle(500);
    }

    /**
     * Depth-first search of the view tree. It returns the view itself if it is a WebView, else the
     * first WebView among the children in order, else null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A party-bus link joins the bus once the main screen is up; the offer leads on to the bus chat. */
    @Test
    public void partyBusLinkJoinsBus() throws Exception {
        Store.User user = SettingsSupport.signIn();
        // A bus with a fresh id is added to the store's party_buses under the lock. Its chat link
        // leads to the chats screen, which the offer's ok later opens.
        String key = Store.uuid();
        JsonObject bus = new JsonObject();
        bus.addProperty("id", key);
        bus.addProperty("bus_name", "Harbour Night Bus");
        bus.addProperty("chat_deeplink", "beappic://chats");
        synchronized (Servers.store()) {
            Servers.store().list("party_buses").add(bus);
        }

        phone.open("beappic://partybus/" + key + "/join");
        // The join and the offer dialog are separate results, so the poll waits for both the
        // user's marks and a dialog.
        SettingsSupport.until(phone, 5000, () -> user.marks("party_buses").contains(key) && ShadowDialog.getLatestDialog() != null);
        assertTrue(user.marks("party_buses").contains(key));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offer.findViewById(R.id.text)).getText().toString().contains("Harbour Night Bus"));
        offer.findViewById(R.id.ok_button).performClick();
        // After ok, the chats screen from the bus's chat link must be on top.
        Activity screen = phone.settle(1000);
        assertEquals(ChatsActivity.class, screen.getClass());
    }

    /** A link to a bus that does not exist says so and joins nothing. */
    @Test
    public void partyBusLinkToUnknownBus() throws Exception {
        Store.User user = SettingsSupport.signIn();
        // A fresh random uuid matches no bus, so the link must bring the not-found dialog and
        // leave the user's marks empty.
        phone.open("beappic://partybus/" + Store.uuid() + "/join");
        SettingsSupport.until(phone, 5000, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(phone.top().getString(R.string.partybus_join_404_title), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertTrue(user.marks("party_buses").isEmpty());
    }

    /** The request log link answers that it is for staging builds and leaves the user on the main screen. */
    @Test
    public void requestLogIsStagingOnly() throws Exception {
        SettingsSupport.signIn();
        // The link is refused with a toast, and the user stays on the main screen.
        Activity screen = phone.open("beappic://developer/requests");
        assertEquals(MainActivity.class, screen.getClass());
        assertEquals("This functionality is accessible in staging build only.", ShadowToast.getTextOfLatestToast());
    }

    /** The environment switcher stays off: a long press on the drawer's version opens nothing. */
    @Test
    public void environmentSwitcherStaysDisabled() throws Exception {
        SettingsSupport.signIn();
        Activity main = phone.open(null);
        main.findViewById(R.id.action_more).performClick();
        SettingsSupport.frames(phone, main, 1000);
        // performLongClick returns false when nothing handled the long press. The api preference
        // must still equal the server the Phone was set up with.
        assertFalse(main.findViewById(R.id.version).performLongClick());
        phone.settle(500);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Phone.servers.get("api"), PreferenceManager.getDefaultSharedPreferences(main).getString("api", null));
    }

    /** The logins screen from its link, once its login methods have loaded. */
    private Activity loginsLoaded() throws InterruptedException {
        Activity screen = phone.open("beappic://me/logins");
        assertEquals(LoginsActivity.class, screen.getClass());
        // The progress view is hidden once the login methods have loaded, so its visibility is
        // what the wait polls.
        View loading = screen.findViewById(R.id.verification_continue_progress);
        return SettingsSupport.until(phone, 5000, () -> loading.getVisibility() != View.VISIBLE);
    }

    /** The root view of the screen's fragment of type (a pager page). */
    private static View page(Activity screen, Class<? extends Fragment> type) {
        // Returns the root view of the first attached fragment of the type. If none is attached,
        // the AssertionError fails the test with the fragment's name.
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the view id on the dialog shown last, then lets the phone run. */
    private void tap(int id) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(id).performClick();
        // The condition never holds, so this just runs the phone for the full 500 ms, giving the
        // next dialog time to appear.
        SettingsSupport.until(phone, 500, () -> false);
    }
}
