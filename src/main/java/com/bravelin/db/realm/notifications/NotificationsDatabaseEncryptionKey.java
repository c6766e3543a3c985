/*
 * Supplies the key for the notifications database by passing a fixed alias and the Android
 * keystore provider name to the shared DatabaseEncryptionKey base.
 */
package com.bravelin.db.realm.notifications;

import com.bravelin.db.realm.DatabaseEncryptionKey;

import java.security.KeyStore;

public class NotificationsDatabaseEncryptionKey extends DatabaseEncryptionKey {
  private static final String ALIAS = "notification.key";
  private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
  private KeyStore keyStore;

  public NotificationsDatabaseEncryptionKey() {
    super(ALIAS, KEYSTORE_PROVIDER);
  }
}
