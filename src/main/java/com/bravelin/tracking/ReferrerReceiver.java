/*
 * Receives the install referrer broadcast and keeps referral state in preferences. Promo codes are
 * held in a SelectionManager under one key, next to flags for the Facebook and status referrers
 * and a timestamp marking a new install. store is the shared entry point for the broadcast, the
 * Play referrer and deep links. It parses the raw string, saves any promo code, passes any sharing
 * uuid to FirebaseDynamicLinksManager, then notifies OnboardingActivity and posts the result on
 * the bus. ReferralManager.send reads the saved codes and removes each one once it has been
 * uploaded.
 */
package com.bravelin.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.bus.BusProvider;
import com.bravelin.tools.SelectionManager;
import com.bravelin.tools.preferences.PreferenceCustom;
import com.bravelin.view.activity.OnboardingActivity;

import java.util.Calendar;
import java.util.Set;

import timber.log.Timber;

public class ReferrerReceiver extends BroadcastReceiver
{
    private static final String REFERRER = "com.bravelin.referrer";
    private static final String FACEBOOK_ASKED = "com.bravelin.referrer.facebook_asked";
    private static final String NEW_INSTALL = "com.bravelin.referrer.v2.new_install";
    /**
     * One day in milliseconds (86,400,000), the window during which getNewInstall reports true.
     */
    private static final long NEW_INSTALL_TIMEOUT_MS = 24 * 60 * 60 * 1000;
    private static final String STATUS_SET = "com.bravelin.referrer.status_set";

    private static SelectionManager buildPreference(Context context) {
        return new SelectionManager(context, REFERRER);
    }

    public static void setFacebookReferrerCalled(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).edit().putBoolean(FACEBOOK_ASKED, value).commit();
    }

    public static boolean getFacebookReferrerCalled() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).getBoolean(FACEBOOK_ASKED, false);
    }

    public static void setNewInstall(boolean value) {
        Context context = BaseApplication.getAppContext();
        if (context == null)
            return;

        PreferenceCustom<Long> pref = new PreferenceCustom<>(context, NEW_INSTALL, Long.class);
        if (!value) {
            // Clearing writes a time two days in the past, so the window check in getNewInstall
            // fails.
            pref.set(Calendar.getInstance().getTimeInMillis() - 2 * NEW_INSTALL_TIMEOUT_MS);
            return;
        }

        // Marking only writes the current time when none is stored yet, so repeated calls never
        // move the window past one day from the first mark.
        Long time = pref.get();
        if (time == null || time == 0) {
            pref.set(Calendar.getInstance().getTimeInMillis());
            return;
        }
    }

    public static boolean getNewInstall() {
        Context context = BaseApplication.getAppContext();
        if (context == null)
            return false;

        PreferenceCustom<Long> pref = new PreferenceCustom<>(context, NEW_INSTALL, Long.class);
        Long time = pref.get();
        // True only within a day of the stored time: stored at T, a check at T plus 86,400,000 ms
        // still passes, and one millisecond later it fails.
        return ((time != null) &&
                (time > 0) &&
                (Calendar.getInstance().getTimeInMillis() <= (time + NEW_INSTALL_TIMEOUT_MS)));
    }

    public static void setStatusReferrerCalled(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).edit().putBoolean(STATUS_SET, value).commit();
    }

    public static boolean getStatusReferrerCalled() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).getBoolean(STATUS_SET, false);
    }

    public static void storeWinGameCodeFromDeeplink(Context context, String promoCode)
    {
        if (context == null)
            return;

        // Builds, for example, "wgw~~ABC123". parse sees three parts and gives source wgw, an
        // empty promo code and ABC123 as wingame_code. Nothing is added to the saved codes, and
        // the code reaches listeners only through the posted result.
        store(context, "wgw" + ReferralManager.REFERRAL_SEPARATOR + ReferralManager.REFERRAL_SEPARATOR + promoCode);
    }

    public static void store(Context context, String rawReferral)
    {
        Context appContext = (context == null) ? BaseApplication.getAppContext() : context;

        ReferralManager.ReferralResult result = ReferralManager.parse(rawReferral);
        // When parse returns null, the raw string is used as both the promo code and the sharing
        // uuid; an empty raw string skips both.
        String promoCode = (result == null) ? rawReferral : result.promo_code;
        String sharingUuid = (result == null) ? rawReferral : result.sharing_uuid;

        if (!TextUtils.isEmpty(promoCode))
        {
            try {
                SelectionManager selection = buildPreference(appContext);
                selection.select(promoCode);
            } catch (Throwable e) {
                Timber.e(e);
            }
        }

        if (!TextUtils.isEmpty(sharingUuid)) {
            FirebaseDynamicLinksManager.handleSharingUuid(context, sharingUuid, null);
        }

        // Listeners are notified and the result is posted even when parse returned null.
        OnboardingActivity.onReferrer(appContext, result);
        BusProvider.instance().post(result);
    }

    /**
     * Returns null for a null context; otherwise returns the set of stored promo codes.
     */
    public static Set<String> getPromoCode(Context context) {
        if (context == null)
            return null;
        SelectionManager selection = buildPreference(context);
        return selection.getSelected();
    }

    public static void clear(Context context) {
        SelectionManager selection = buildPreference(context);
        selection.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
            return;

        Bundle extras = intent.getExtras();
        if (extras == null)
            return;

        String referrer = extras.getString("referrer");
        Timber.d(referrer);

        if (TextUtils.isEmpty(referrer))
            return;

        // Referrers containing "utm_" are dropped here before store, so the status flag and the
        // new-install mark change only for accepted referrers.
        if (TextUtils.indexOf(referrer, "utm_") != -1)
            return;

        store(context, referrer);
        // A new referrer clears the status flag so status handling can run again, and starts the
        // new-install window if none was recorded.
        setStatusReferrerCalled(false);
        setNewInstall(true);
    }

    public static void remove(Context context, String action)
    {
        if (context == null)
            return;

        SelectionManager selection = buildPreference(context);
        selection.unselect(action);
    }
}
