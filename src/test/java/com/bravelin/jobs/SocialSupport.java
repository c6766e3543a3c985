/*
 * Helpers for the community, chat and notification job tests. They create store accounts with a
 * full profile, sign one in through EventSupport and tell the chat client the session changed,
 * seed posts, act as another user's phone over HTTP, start screens and find list rows by their
 * text. Accounts and posts go straight into the shared stub-server store, so a test sets up server
 * state first, then signs in and starts screens, then polls with until for background work. One
 * counter is kept across tests to make each email distinct.
 */
package com.bravelin.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.Phone;
import com.bravelin.chat.ChatService;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.Servers;
import stubserver.Store;

import static org.junit.Assert.assertTrue;

/** Shared setup of the community, chat and notification job tests: a fresh account signed in through the app's login call. */
final class SocialSupport {
    /**
     * Rises with every account made by other, so emails differ even when two calls read the same
     * nanoTime.
     */
    private static int count;

    /**
     * A new account named first/last, signed in through the app's login call on a phone that allowed
     * notifications and location (EventSupport); the chat client follows the session as after a login.
     */
    static Store.User signIn(String first, String last) {
        Store.User user = EventSupport.signIn(other(first, last).email(), "secret");
        // Called after the login so the chat client sees the new session rather than the one
        // before it.
        ChatService.sessionChanged(RuntimeEnvironment.getApplication());
        return user;
    }

    /** Another account, not signed in on the phone. */
    static Store.User other(String first, String last) {
        // The email joins the lowercase first name, the running count and System.nanoTime, keeping
        // it unique within one run; its password matches the one signIn logs in with.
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

    /** A text post by author on their own page, as the data file holds posts; returns its uuid. */
    static String post(Store.User author, String text) {
        JsonObject post = new JsonObject();
        String uuid = Store.uuid();
        post.addProperty("uuid", uuid);
        post.addProperty("type", "text");
        post.addProperty("created_at", Store.now());
        post.addProperty("created_by_uuid", author.uuid);
        JsonObject content = new JsonObject();
        content.addProperty("text", text);
        post.add("content", content);
        // The post is appended straight to the store's posts list, so the next server request sees
        // it without any app call.
        Servers.store().list("posts").add(post);
        return uuid;
    }

    /** What another user's phone does: a main-API call as user (body JSON or null); returns the HTTP status. */
    static int call(Store.User user, String method, String path, String body) throws Exception {
        // substring(1) drops the path's first character, so a path such as "/posts" is appended to
        // the api base address as "posts".
        HttpURLConnection http = (HttpURLConnection) new URL(Phone.servers.get("api") + path.substring(1)).openConnection();
        http.setRequestMethod(method);
        // A token is issued for user on every call, so the request acts as that user whoever is
        // signed in on the phone.
        http.setRequestProperty("Authorization", "Token " + Servers.store().issueToken(user));
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            // The body is written before getResponseCode sends the request; with a null body no
            // output stream is opened.
            http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and returns error statuses such as 403 as numbers, so
        // a test can assert on them.
        int status = http.getResponseCode();
        http.disconnect();
        return status;
    }

    /** Starts the screen of intent (from its getStartIntent helper) as a launcher would, and settles. */
    static Activity start(Phone phone, Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the Application context,
        // not from an activity.
        RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return phone.settle(3000);
    }

    /** Taps view as a person would: the app's clicks are rate limited to one a second. */
    static Activity tap(Phone phone, View view) {
        assertTrue("not clickable: " + view, view.performClick());
        // Settling 1100 passes the one-a-second limit, so a following tap is not dropped.
        return phone.settle(1100);
    }

    /** The list row (a RecyclerView's child) that shows text, or null. */
    static View row(Activity screen, String text) {
        // The whole window is searched first, then the parents are climbed until the view whose
        // parent is the RecyclerView. A match outside any list climbs past the root and yields
        // null.
        View view = find(screen.getWindow().getDecorView(), text);
        while (view != null && !(view.getParent() instanceof RecyclerView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    /**
     * Depth-first search for a visible TextView whose trimmed text equals text exactly. A hidden
     * view hides its whole subtree, and the first match in child order wins.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Settles the phone until done holds (background jobs run on their own threads), at most about ten seconds. */
    static boolean until(Phone phone, BooleanSupplier done) throws InterruptedException {
        // done is checked before each round and once more at the end. A condition already true
        // therefore returns at once with no settling, and after 300 rounds the final check
        // decides.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            phone.settle(100);
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }

    private SocialSupport() {
    }
}
