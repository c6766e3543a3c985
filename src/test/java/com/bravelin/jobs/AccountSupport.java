/*
 * Prepares accounts for job tests by calling the app's own Retrofit login and registration against
 * the stub servers. It also edits the server's Store directly to set account flags. signIn fills
 * the session and the repositories in the running process, so it belongs after the Host
 * application has started and before Phone.open. SolvedCaptcha is a Robolectric shadow that
 * answers reCAPTCHA requests at once.
 */
package com.bravelin.jobs;

import android.app.Activity;

import com.bravelin.Phone;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.DiscoverActivityRepository;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.PrizesActivityRepository;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.LoginV2Contract;
import com.bravelin.api.contracts.RegisterV2Contract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.changes.ChangesManager;
import com.bravelin.community.CommunityStatusManager;
import com.bravelin.session.Session;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.function.BooleanSupplier;

import stubserver.Servers;
import stubserver.Store;

/**
 * A signed-in user for the job tests. Usage: {@code Store.User me = AccountSupport.signIn();} then
 * {@code new Phone().open(link)}: the app starts with the session of the sample account (data.json,
 * "anna@example.org"), past the confirmation, profile and onboarding gates, so the launcher lands on
 * MainActivity. Screens that ask for a captcha need {@code @Config(shadows = AccountSupport.SolvedCaptcha.class)}.
 */
public final class AccountSupport {
    public static final String EMAIL = "anna@example.org";
    public static final String PASSWORD = "secret1";

    /** Signs the sample account in; see {@link #signIn(String, String)}. */
    public static Store.User signIn() {
        return signIn(EMAIL, PASSWORD);
    }

    /**
     * Marks the account's onboarding done on the server, then signs in with the app's own login call
     * and opens the session as the login screen does. Returns the server's account.
     */
    public static Store.User signIn(String email, String password) {
        Store.User user = Servers.store().userByLogin(email);
        // Set on the server record before the login call is made.
        user.data.addProperty("onboarding_completed", true);
        LoginV2Contract contract = new LoginV2Contract();
        contract.email = email;
        contract.password = password;
        try {
            // execute runs the call synchronously on the test thread; an I/O failure is rethrown
            // as RuntimeException.
            LoginResponse login = AppicServiceGenerator.createService(AppicClient.class, null).login(contract).execute().body();
            // The same response goes to the session first, then to each repository and manager in
            // turn.
            Session.instance().set(login);
            EventsRepository.instance().onSessionChanged(login);
            CommunityRepository.instance().onSessionChanged(login);
            DiscoverActivityRepository.instance().onSessionChanged(login, false);
            PrizesActivityRepository.instance().onSessionChanged(login, false);
            ChangesManager.instance().onSessionChanged(login);
            CommunityStatusManager.instance().onSessionChanged(login);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        // Fails the test at once when the login left no session.
        if (!Session.instance().exists()) throw new AssertionError("no session for " + email);
        return user;
    }

    /** A new account made with the app's own registration call (unconfirmed e-mail, no profile yet), signed out. */
    public static Store.User register(String email, String password) {
        RegisterV2Contract contract = new RegisterV2Contract();
        contract.email = email;
        contract.password = password;
        try {
            // The response is not read; the account is fetched back from the server's store
            // instead.
            AppicServiceGenerator.createService(AppicClient.class, null).register(contract).execute();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return Servers.store().userByLogin(email);
    }

    /** A fresh e-mail address for an account that a test makes. */
    public static String newEmail() {
        // nanoTime makes each address differ from the others made in the same JVM.
        return "user" + System.nanoTime() + "@example.org";
    }

    /**
     * Runs the phone until done holds, for at most ten seconds of real time (the servers answer on
     * their own threads), then a little longer; returns the top screen.
     */
    public static Activity await(Phone phone, BooleanSupplier done) {
        // Waits up to 30000 ms of real time, then settles 500 ms of looper time so the screen
        // reached can finish its start-up work.
        phone.await(30000, done);
        return phone.settle(500);
    }

    /** Runs the phone until the top screen is of type; returns it. */
    public static Activity awaitScreen(Phone phone, Class<? extends Activity> type) {
        return await(phone, () -> type.isInstance(phone.top()));
    }

    /** The phone's reCAPTCHA service as a person who solves the challenge: it answers with a token. */
    @Implements(SafetyNetClient.class)
    public static class SolvedCaptcha {
        @Implementation
        protected Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
            // The task completes at once with success, and its token is built from the site key,
            // so a test can tell which key asked.
            SafetyNetApi.RecaptchaTokenResponse response = new SafetyNetApi.RecaptchaTokenResponse();
            response.setResult(new SafetyNetApi.RecaptchaTokenResult() {
                @Override
                public String getTokenResult() {
                    return "solved:" + siteKey;
                }

                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
            return Tasks.forResult(response);
        }
    }

    /** A new account with a complete profile that has not completed onboarding, signed in (EventSupport). */
    static Store.User member() {
        String email = newEmail();
        Store.User user = register(email, "Secret123");
        // Registration leaves these fields empty, so they are filled directly on the server's
        // record.
        user.info.addProperty("email_confirmed", true);
        user.info.addProperty("first_name", "Anna");
        user.info.addProperty("last_name", "Berg");
        user.info.addProperty("birth_date", "1995-04-02");
        // Signs in through EventSupport and not through signIn above, which would mark onboarding
        // completed.
        return EventSupport.signIn(email, "Secret123");
    }

    private AccountSupport() {
    }
}
