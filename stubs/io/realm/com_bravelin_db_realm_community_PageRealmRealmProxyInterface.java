// Replaces the interface that Realm's annotation processor (Gradle-only tooling, not part of this
// build) generates for com.bravelin.db.realm.community.PageRealm: the accessors of its stored
// fields, which the model implements.
package io.realm;

public interface com_bravelin_db_realm_community_PageRealmRealmProxyInterface {
    boolean realmGet$is_placeholder();
    String realmGet$name();
    String realmGet$photo();
    long realmGet$read();
    String realmGet$type();
    long realmGet$updated();
    String realmGet$uuid();
    void realmSet$is_placeholder(boolean value);
    void realmSet$name(String value);
    void realmSet$photo(String value);
    void realmSet$read(long value);
    void realmSet$type(String value);
    void realmSet$updated(long value);
    void realmSet$uuid(String value);
}
