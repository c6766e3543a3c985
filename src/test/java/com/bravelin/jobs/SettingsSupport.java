/*
 * Shared setup for the settings tests. signIn builds a new account in the store with a filled
 * profile and a confirmed e-mail, grants notification and location permission, and signs it in.
 * until runs the phone until a condition holds and returns the top screen. frames keeps drawing so
 * that animating views advance.
 */
package com.bravelin.jobs;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bravelin.Phone;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.Servers;
import stubserver.Store;

import static org.robolectric.Shadows.shadowOf;

/** Shared setup of the settings and background tests: a fresh account of its own per test, signed in. */
final class SettingsSupport {
    /**
     * Every account from signIn gets this password. Tests type it at password checks and compare
     * the stored password with it after a failed change.
     */
    static final String PASSWORD = "secret9";

    /**
     * A new complete account (form version 1 as a registration gives it, profile filled in, e-mail confirmed) signed in with AccountSupport, on a
     * phone whose user already allowed notifications and location, so the main screen asks for neither.
     * Each test has its own, since these jobs change or delete the account.
     */
    static Store.User signIn() {
        String email = AccountSupport.newEmail();
        // The user is created and all its profile fields are set under the store's lock. Other
        // code that takes the lock therefore sees either no user or a complete one.
        synchronized (Servers.store()) {
            Store.User user = Servers.store().addUser(email, null, PASSWORD);
            user.info.addProperty("first_name", "Eva");
            user.info.addProperty("last_name", "Smit");
            user.info.addProperty("birth_date", "1994-03-01");
            user.info.addProperty("form_version", 1);
            user.info.addProperty("email_confirmed", true);
        }
        // Permissions are granted before signing in, so they are already in place when the first
        // screen after sign-in asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The user is created in the store first, so AccountSupport can sign in with the new
        // address and PASSWORD.
        return AccountSupport.signIn(email, PASSWORD);
    }

    /** Runs the phone (main looper, and real time for the servers and the job queue) until done holds or ms pass. */
    static Activity until(Phone phone, long ms, BooleanSupplier done) throws InterruptedException {
        // The outcome of done is not reported here, so callers check their condition again
        // afterwards. top() is read after the wait, so it is the screen at that moment.
        phone.await(ms, done);
        return phone.top();
    }

    /**
     * Runs the phone for ms while its screen draws a frame every 50 ms, as a display does: views that
     * animate while they draw (the drawer sliding open or shut) move on only then.
     */
    static void frames(Phone phone, Activity activity, long ms) {
        View root = activity.getWindow().getDecorView();
        // Math.max(1, …) keeps the bitmap at least 1×1, because Bitmap.createBitmap rejects a zero
        // width or height, as for a root that has not been laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        // One draw and a 50 ms settle per round. An ms of 1000 gives 20 rounds. A value that is
        // not a multiple of 50 rounds up: 120 gives three rounds (t = 0, 50, 100).
        for (long t = 0; t < ms; t += 50) {
            root.draw(canvas);
            phone.settle(50);
        }
    }

    private SettingsSupport() {
    }
}
