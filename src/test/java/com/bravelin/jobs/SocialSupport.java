package com.bravelin.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bravelin.Phone;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.LoginV2Contract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.session.Session;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

import stubserver.Servers;
import stubserver.Store;

/** Shared setup of the community, chat and notification job tests: a fresh account signed in through the app's login call. */
final class SocialSupport {
    private static int count;

    /** A new account named first/last in the server's store, signed in as the app's password login does it. */
    static Store.User signIn(String first, String last) throws Exception {
        Store.User user = other(first, last);
        LoginV2Contract contract = new LoginV2Contract();
        contract.email = user.email();
        contract.password = "secret";
        LoginResponse login = AppicServiceGenerator.createService(AppicClient.class, null).login(contract).execute().body();
        Session.instance().set(login);
        CommunityRepository.instance().onSessionChanged(login);
        return user;
    }

    /** Another account, not signed in on the phone. */
    static Store.User other(String first, String last) {
        Store.User user = Servers.store().addUser(first.toLowerCase() + "." + (++count) + "." + System.nanoTime() + "@example.org", null, "secret");
        user.info.addProperty("first_name", first);
        user.info.addProperty("last_name", last);
        user.info.addProperty("birth_date", "1996-05-04");
        user.info.addProperty("gender", 1);
        user.info.addProperty("city", "Amsterdam");
        user.info.addProperty("country", "NL");
        user.info.addProperty("lat", 52.37);
        user.info.addProperty("lon", 4.89);
        user.info.addProperty("language", "en");
        user.data.addProperty("onboarding_completed", true);
        return user;
    }

    /** Starts the screen of intent (from its getStartIntent helper) as a launcher would, and settles. */
    static Activity start(Phone phone, Intent intent) {
        RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return phone.settle(3000);
    }

    /** Taps view as a person would: the app's clicks are rate limited to one a second. */
    static Activity tap(Phone phone, View view) {
        assertTrue("not clickable: " + view, view.performClick());
        return phone.settle(1100);
    }

    /** Settles the phone until done holds (background jobs run on their own threads), at most about ten seconds. */
    static boolean until(Phone phone, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            phone.settle(100);
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }

    private SocialSupport() {
    }
}
