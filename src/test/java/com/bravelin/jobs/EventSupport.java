/*
 * Helpers for the event tests: a sign-in that also pre-grants notification and location
 * permissions, and a view search across every window the app has open. find walks the roots
 * WindowManagerGlobal holds and, in each, searches depth first for a shown view with the id whose
 * tag passes the predicate.
 */
package com.bravelin.jobs;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;

import java.util.function.Predicate;

import stubserver.Store;

import static org.robolectric.Shadows.shadowOf;

/** Shared setup of the Discover, Search and Event tests: a signed-in user of the data file. */
final class EventSupport {
    /** The sample user signed in (AccountSupport) on a phone whose user already allowed notifications and location, so no start-up prompt holds back a link. */
    static Store.User signIn(String email, String password) {
        Store.User user = AccountSupport.signIn(email, password);
        // Granted after the sign-in, so no permission prompt opens over the screen a link then
        // brings up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return user;
    }

    /** The first shown view, in any of the app's windows (screens, dialogs, pop-ups), with this id whose tag passes tag. */
    static View find(int id, Predicate<Object> tag) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        // Goes from the last root to the first, so a window added later, such as a dialog, is
        // searched before the screen beneath it.
        for (int i = names.length - 1; i >= 0; i--) {
            View found = find(windows.getRootView(names[i]), id, tag);
            if (found != null) return found;
        }
        return null;
    }

    /** The first shown view with this id (any tag). */
    static View find(int id) {
        return find(id, tag -> true);
    }

    private static View find(View root, int id, Predicate<Object> tag) {
        // A view that is not VISIBLE is skipped together with all its children, so hidden copies
        // of an id are never returned.
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root.getId() == id && tag.test(root.getTag())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id, tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    private EventSupport() {
    }
}
