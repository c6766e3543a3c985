/*
 * Persists change-tracking state in default shared preferences: the last request timestamp and
 * language, the fresh-install flag, and the set of read group ids stored through PreferenceCustom.
 * ChangesRepository reads and writes the request fields, and ChangesManager uses the read set and
 * the flag to filter items.
 */
package com.bravelin.changes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.tools.preferences.PreferenceCustom;

import java.util.Collection;
import java.util.HashSet;

public class ChangesState
{
    public static final String KEY_CHANGES_LAST_REQUEST_TIME = "key_changes_last_request_time_v1";
    public static final String KEY_CHANGES_LAST_REQUEST_LANG = "key_changes_last_request_lang_v1";
    public static final String KEY_CHANGES_LAST_REQUEST_READ = "key_changes_last_request_read_v1";
    public static final String KEY_CHANGES_FRESH_INSTALL = "key_changes_fresh_install";

    private final SharedPreferences prefs;
    private final PreferenceCustom<Read> prefRead;

    /**
     * A concrete, non-generic set type whose class can be handed to PreferenceCustom.
     */
    public static class Read extends HashSet<Integer>
    {

    }

    public ChangesState()
    {
        Context context = BaseApplication.getAppContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefRead = new PreferenceCustom<>(context,
                                          getPrefReadKey(),
                                          Read.class);
    }

    private String getPrefReadKey()
    {
        // The suffix is fixed at _0, so onSessionChanged points prefRead at the same key again.
        return KEY_CHANGES_LAST_REQUEST_READ + "_0";
    }

    private String getFreshInstallKey()
    {
        return KEY_CHANGES_FRESH_INSTALL + "_0";
    }

    public String getLastRequestDateTime()
    {
        return prefs.getString(KEY_CHANGES_LAST_REQUEST_TIME,
                               null);
    }

    public String getLastRequestLanguage()
    {
        return prefs.getString(KEY_CHANGES_LAST_REQUEST_LANG,
                               null);
    }

    public void setLastRequest(String timestamp, String language)
    {
        // apply writes asynchronously, and both values change together in one edit.
        prefs.edit()
             .putString(KEY_CHANGES_LAST_REQUEST_TIME,
                        timestamp)
             .putString(KEY_CHANGES_LAST_REQUEST_LANG,
                        language)
             .apply();
    }

    public boolean isFreshInstall()
    {
        return prefs.getBoolean(getFreshInstallKey(),
                                false);
    }

    public void setFreshInstall(boolean freshInstall)
    {
        // commit writes synchronously, so the flag is on disk before callers such as setRead
        // continue.
        prefs.edit()
             .putBoolean(getFreshInstallKey(),
                         freshInstall)
             .commit();
    }

    public HashSet<Integer> getRead()
    {
        HashSet<Integer> r = prefRead.get();

        // Returns an empty set instead of null when nothing is stored.
        if(r == null)
        {
            r = new HashSet<>();
        }

        return r;
    }

    /**
     * Merges into the stored set rather than replacing it: stored {1, 2} plus [2, 3] saves {1, 2,
     * 3}.
     */
    public void setRead(Collection<Integer> read)
    {
        Read cRead = prefRead.get();

        if(cRead == null)
        {
            cRead = new Read();
        }

        cRead.addAll(read);
        prefRead.set(cRead);
    }

    public void clear()
    {
    }

    public void onSessionChanged(LoginResponse currentSession)
    {
        if(prefRead != null)
        {
            prefRead.updateKey(getPrefReadKey());
        }

        // True when logged out or when onboarding is unfinished; for example, a null session makes
        // getForScreen show only new-install items.
        boolean freshInstall = currentSession == null ||
                               !currentSession.onboarding_completed;

        setFreshInstall(freshInstall);
    }
}
