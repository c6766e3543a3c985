package com.bravelin.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.bravelin.Phone;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.DiscoverActivityRepository;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.LoginV2Contract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.session.Session;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.Servers;
import stubserver.Store;

import static org.robolectric.Shadows.shadowOf;

/** Shared setup of the settings and background tests: a fresh account, signed in as the login screen does. */
final class SettingsSupport {
    static final String PASSWORD = "secret9";

    /** A new complete account in the server's store (profile filled in, onboarding done). */
    static Store.User newUser() {
        Store store = Servers.store();
        synchronized (store) {
            int n = store.nextId();
            Store.User user = store.addUser("user" + n + "@example.org", null, PASSWORD);
            user.info.addProperty("first_name", "Eva");
            user.info.addProperty("last_name", "Smit");
            user.info.addProperty("birth_date", "1994-03-01");
            user.info.addProperty("email_confirmed", true);
            user.data.addProperty("onboarding_completed", true);
            return user;
        }
    }

    /**
     * A new account signed in through the app's login call; its session started as the login screen does.
     * The phone has granted notifications and location already, so the main screen asks for neither.
     */
    static Store.User signIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Store.User user = newUser();
        LoginV2Contract contract = new LoginV2Contract();
        contract.email = user.email();
        contract.password = PASSWORD;
        LoginResponse login = AppicServiceGenerator.createService(AppicClient.class, null).login(contract).execute().body();
        Session.instance().set(login);
        EventsRepository.instance().onSessionChanged(login);
        CommunityRepository.instance().onSessionChanged(login);
        DiscoverActivityRepository.instance().onSessionChanged(login, false);
        return user;
    }

    /** Starts the intent's activity as the app does from any screen; returns the top screen after it settles. */
    static Activity start(Phone phone, Intent intent) {
        RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return phone.settle(2000);
    }

    /** Runs the phone (main looper and real time for background threads) until done holds or ms pass. */
    static Activity until(Phone phone, long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            phone.settle(100);
            Thread.sleep(20);
        }
        return phone.top();
    }

    private SettingsSupport() {
    }
}
