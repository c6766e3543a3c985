/*
 * Realm library module whose schema holds only the ChatItemRealm class.
 */
package com.bravelin.db.realm.chat;

import io.realm.annotations.RealmModule;

@RealmModule(library = true, classes = ChatItemRealm.class)
public class ChatModule {
}
