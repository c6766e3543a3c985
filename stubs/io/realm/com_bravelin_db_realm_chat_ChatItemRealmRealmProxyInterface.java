// Replaces the interface that Realm's annotation processor (Gradle-only tooling, not part of this
// build) generates for com.bravelin.db.realm.chat.ChatItemRealm: the accessors of its stored
// fields, which the model implements.
package io.realm;

import java.util.Date;

public interface com_bravelin_db_realm_chat_ChatItemRealmRealmProxyInterface {
    String realmGet$cid();
    String realmGet$cn();
    String realmGet$id();
    int realmGet$k();
    Date realmGet$md();
    String realmGet$mid();
    int realmGet$mk();
    String realmGet$muid();
    String realmGet$mun();
    String realmGet$mup();
    String realmGet$qid();
    String realmGet$qt();
    String realmGet$quid();
    String realmGet$qun();
    String realmGet$qup();
    boolean realmGet$r();
    Date realmGet$s();
    String realmGet$t();
    String realmGet$ts();
    String realmGet$uid();
    String realmGet$un();
    String realmGet$up();
    void realmSet$cid(String value);
    void realmSet$cn(String value);
    void realmSet$id(String value);
    void realmSet$k(int value);
    void realmSet$md(Date value);
    void realmSet$mid(String value);
    void realmSet$mk(int value);
    void realmSet$muid(String value);
    void realmSet$mun(String value);
    void realmSet$mup(String value);
    void realmSet$qid(String value);
    void realmSet$qt(String value);
    void realmSet$quid(String value);
    void realmSet$qun(String value);
    void realmSet$qup(String value);
    void realmSet$r(boolean value);
    void realmSet$s(Date value);
    void realmSet$t(String value);
    void realmSet$ts(String value);
    void realmSet$uid(String value);
    void realmSet$un(String value);
    void realmSet$up(String value);
}
