/*
 * Holds one pending ticket code in a stored preference, so it survives restarts, and queues a
 * TicketCodeJob for it once a session exists; the single lazily created instance is reached
 * through instance().
 */
package com.bravelin.tools;

import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.TicketCodeJob;
import com.bravelin.session.Session;
import com.bravelin.tools.preferences.PreferenceCustom;

/**
 * A ticket code from a claim link, kept until it is sent for import once a user is signed in.
 */
public class TicketCodeManager {
    private static final String KEY = "com.bravelin.tickets.code.v1";
    private static TicketCodeManager THIS;
    private final PreferenceCustom<String> pref;

    public static TicketCodeManager instance() {
        if (THIS == null) {
            THIS = new TicketCodeManager();
        }
        return THIS;
    }

    private TicketCodeManager() {
        pref = new PreferenceCustom<>(BaseApplication.getAppContext(), KEY, String.class);
    }

    public void storeCode(String code) {
        // Replaces any code stored before; null clears it.
        pref.set(code);
    }

    /**
     * Sends the stored code with the session's token and forgets it. False when there is no
     * code or no session.
     */
    public boolean applyCode() {
        String code = pref.get();
        // Without a session the code is kept, so a later call after sign-in can still send it.
        if (TextUtils.isEmpty(code) || !Session.instance().exists()) {
            return false;
        }
        JobManagerProvider.getInstance().provide().addJobInBackground(new TicketCodeJob(Session.instance().getToken(), code));
        // Cleared only after the job is queued, so each code is sent once.
        pref.set(null);
        return true;
    }

    public void onLogout() {
        // A code stored before logout is dropped, and applyCode after the next sign-in returns
        // false.
        pref.set(null);
    }
}
