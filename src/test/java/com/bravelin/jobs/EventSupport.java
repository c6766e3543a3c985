package com.bravelin.jobs;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.bravelin.api.CommunityRepository;
import com.bravelin.api.DiscoverActivityRepository;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.LoginV2Contract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.session.Session;

import org.robolectric.RuntimeEnvironment;

import java.util.function.Predicate;

import stubserver.Servers;
import stubserver.Store;

import static org.robolectric.Shadows.shadowOf;

/** Shared setup of the Discover, Search and Event tests: a signed-in user of the data file. */
final class EventSupport {
    /** Signs the data file's user in through the app's login call and starts its session as the login screen does. */
    static Store.User signIn(String email) throws Exception {
        Store.User user = Servers.store().userByLogin(email);
        user.data.addProperty("onboarding_completed", true);
        LoginV2Contract contract = new LoginV2Contract();
        contract.email = email;
        contract.password = user.password;
        LoginResponse login = AppicServiceGenerator.createService(AppicClient.class, null).login(contract).execute().body();
        Session.instance().set(login);
        EventsRepository.instance().onSessionChanged(login);
        CommunityRepository.instance().onSessionChanged(login);
        DiscoverActivityRepository.instance().onSessionChanged(login, false);
        // a phone whose user already allowed notifications and location: the start-up prompts stay away
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return user;
    }

    /** The first shown view, in any of the app's windows (screens, dialogs, pop-ups), with this id whose tag passes tag. */
    static View find(int id, Predicate<Object> tag) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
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
