/*
 * Binds DatabaseEncryptionKey to the chat.key alias and the AndroidKeyStore provider by passing
 * both to the parent constructor.
 */
package com.bravelin.db.realm.chat;

import com.bravelin.db.realm.DatabaseEncryptionKey;

public class ChatDatabaseEncryptionKey extends DatabaseEncryptionKey {

    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String ALIAS = "chat.key";

    public ChatDatabaseEncryptionKey() {
        super(ALIAS, KEYSTORE_PROVIDER);
    }

}
