// Replaces the interface that Realm's annotation processor (Gradle-only tooling, not part of this
// build) generates for com.bravelin.db.realm.community.PageFollowedRealm: the accessors of its stored
// fields, which the model implements.
package io.realm;

public interface com_bravelin_db_realm_community_PageFollowedRealmRealmProxyInterface {
    String realmGet$name();
    String realmGet$photo();
    Integer realmGet$source_id();
    String realmGet$type();
    String realmGet$uuid();
    void realmSet$name(String value);
    void realmSet$photo(String value);
    void realmSet$source_id(Integer value);
    void realmSet$type(String value);
    void realmSet$uuid(String value);
}
