/*
 * Owns one MainThreadBus and a StatSaver. register subscribes the saver, so each StatViewEvent
 * passed to save reaches it, and unregister stops that. Events posted while the saver is
 * unregistered do not reach it.
 */
package com.bravelin.stats;

import com.bravelin.bus.MainThreadBus;
import com.bravelin.session.Session;

import java.util.Calendar;

public class StatManager {

    private static StatManager THIS = null;
    public static StatManager getInstance() {
        if (THIS == null) {
            THIS = new StatManager();
        }
        return THIS;
    }

    // OTTO BUS
    private final MainThreadBus bus = new MainThreadBus();
    public MainThreadBus getBus() {
        return bus;
    }
    private final StatSaver saver;

    private StatManager() {

        this.saver = new StatSaver();
    }

    public void register() {
        if (saver != null) {
            getBus().register(saver);
        }
    }

    public void unregister() {
        if (saver != null) {
            getBus().unregister(saver);
        }
    }

    public void save(StatViewEvent event) {

        if (event == null) {
            return;
        }
        // Null events are dropped before posting.
        getBus().post(event);
    }

    public void save(String StatEventName) {

        // Stamps the event with the current time in ms and the session's id.
        StatViewEvent event = new StatViewEvent(StatEventName, Calendar.getInstance().getTimeInMillis(), Session.instance().getId());
        save(event);
    }
}
