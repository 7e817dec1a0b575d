/*
 * Encrypts and decrypts string values with a key string; SecurePreferences passes the preference
 * name.
 */
package com.norlelor.preferences;

public interface ValueCipher {

    String encrypt(String value, String key);

    String decrypt(String value, String key) throws ValidationException;
}
