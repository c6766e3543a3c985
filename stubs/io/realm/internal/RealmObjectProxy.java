// Replaces io.realm.internal.RealmObjectProxy of the Realm Java library. Realm's build plugin would
// generate proxy subclasses implementing it; the in-memory Realm stores the model classes
// themselves, so no object implements it and the models' instanceof checks stay false.
package io.realm.internal;

/**
 * Realm's interface also declares realmGet$proxyState(), which this one leaves out.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
