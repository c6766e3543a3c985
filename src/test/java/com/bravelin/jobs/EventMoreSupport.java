package com.bravelin.jobs;

import stubserver.Store;

/** Shared setup of EventMoreTest and SearchMoreTest. */
final class EventMoreSupport {
    /** A new account of the server (WalletSupport), signed in with the whole session (EventSupport), so marks of other tests do not show. */
    static Store.User newUser(String firstName) throws Exception {
        Store.User u = WalletSupport.signIn(firstName);
        return EventSupport.signIn(u.email(), "secret9");
    }

    private EventMoreSupport() {
    }
}
