/*
 * Otto subscriber that hands each StatViewEvent posted on its registered bus to
 * FirebaseAnalyticsHelper.log.
 */
package com.bravelin.stats;

import com.bravelin.stats.analytics.FirebaseAnalyticsHelper;
import com.squareup.otto.Subscribe;

public class StatSaver {

    @Subscribe
    public void onEvent(StatViewEvent event) {
        FirebaseAnalyticsHelper.log(event);
    }
}
