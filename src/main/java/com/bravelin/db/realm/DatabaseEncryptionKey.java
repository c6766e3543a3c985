/*
 * Returns the same 64-byte key on every call for an alias, and creates and stores it on the first
 * call. getKey unwraps the stored value with getWrappingKey's AES key when it has the
 * "iv:ciphertext" form, and decodes it as plain Base64 otherwise. If that yields nothing of the
 * right length, getKey makes a new key.
 */
package com.bravelin.db.realm;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.bravelin.BaseApplication;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import timber.log.Timber;

/**
 * The 64-byte key of an encrypted Realm. It is drawn at random once and kept in private
 * preferences under the alias. Where the keystore provider exists, the stored copy is encrypted
 * with an AES key the keystore holds under the same alias; where it does not (e.g. under
 * Robolectric), the key is stored as it is.
 */
public class DatabaseEncryptionKey {
    private static final String PREFS = "com.bravelin.realm.keys";
    /**
     * Realm requires an encryption key of exactly this many bytes, and getKey rejects a stored
     * value of any other length.
     */
    private static final int KEY_SIZE = 64;
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * Base64 output never contains ":", so its presence tells a wrapped value from a plain one.
     */
    private static final String SEPARATOR = ":";

    private final String alias;
    private final String keystoreProvider;

    public DatabaseEncryptionKey(String alias, String keystoreProvider) {
        this.alias = alias;
        this.keystoreProvider = keystoreProvider;
    }

    /**
     * Synchronized, so two callers on one instance cannot both find no key and store different
     * ones.
     */
    public synchronized byte[] getKey() {
        final SharedPreferences prefs = BaseApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final SecretKey wrapping = getWrappingKey();
        final String stored = prefs.getString(alias, null);
        if (stored != null) {
            // A plain value is decoded even when a keystore key now exists, so a key stored while
            // no keystore was usable still reads back.
            final byte[] key = wrapping != null && stored.contains(SEPARATOR) ? unwrap(wrapping, stored) : Base64.decode(stored, Base64.NO_WRAP);
            // A failed unwrap (null) or a wrong length falls through to a new random key, which
            // overwrites the stored value.
            if (key != null && key.length == KEY_SIZE) {
                return key;
            }
        }
        final byte[] key = new byte[KEY_SIZE];
        new SecureRandom().nextBytes(key);
        final String value = wrapping == null ? Base64.encodeToString(key, Base64.NO_WRAP) : wrap(wrapping, key);
        // commit writes synchronously, so the key is on disk before it is returned.
        prefs.edit().putString(alias, value).commit();
        return key;
    }

    /**
     * The keystore's AES key under the alias, made on first use; null without a usable keystore.
     */
    private SecretKey getWrappingKey() {
        try {
            final KeyStore keyStore = KeyStore.getInstance(keystoreProvider);
            keyStore.load(null);
            if (!keyStore.containsAlias(alias)) {
                final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, keystoreProvider);
                generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                return generator.generateKey();
            }
            return (SecretKey) keyStore.getKey(alias, null);
        } catch (Exception e) {
            Timber.w(e);
            return null;
        }
    }

    /**
     * "iv:ciphertext", both in Base64; the plain key in Base64 when encrypting fails.
     */
    private String wrap(SecretKey wrapping, byte[] key) {
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER);
            // No IV is supplied, so the cipher makes a fresh random one. getIV reads it back so it
            // can be stored in front of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, wrapping);
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + SEPARATOR
                    + Base64.encodeToString(cipher.doFinal(key), Base64.NO_WRAP);
        } catch (Exception e) {
            Timber.w(e);
            return Base64.encodeToString(key, Base64.NO_WRAP);
        }
    }

    private byte[] unwrap(SecretKey wrapping, String stored) {
        final String[] parts = stored.split(SEPARATOR);
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER);
            // A missing part, bad Base64 or a failed tag check lands in the catch and returns
            // null.
            cipher.init(Cipher.DECRYPT_MODE, wrapping, new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
        } catch (Exception e) {
            Timber.w(e);
            return null;
        }
    }
}
