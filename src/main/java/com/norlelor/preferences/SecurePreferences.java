/*
 * Keeps values encrypted in a named preferences file, using the ValueCipher from CipherProvider.
 * The resolved key name is passed as the cipher's key argument on both encrypt and decrypt. Longs
 * go through the string path as decimal text, so setLong(id, 42) stores encrypt("42", key).
 */
package com.norlelor.preferences;

import android.content.Context;

import app.util.DebugLog;

public class SecurePreferences extends ResourcePreferences {

    private static final String TAG = DebugLog.classTag(SecurePreferences.class);
    private final ValueCipher cipher;

    public SecurePreferences(Context context, int prefsNameId) {
        super(context, prefsNameId);
        this.cipher = CipherProvider.getCipher(context);
    }

    public void setString(int prefKeyId, String value) {
        String prefKey = resources.getString(prefKeyId);
        String encryptedValue = cipher.encrypt(value, prefKey);
        prefs.edit().putString(prefKey, encryptedValue).apply();
    }

    public String getString(int prefKeyId, String defValue) {
        String prefKey = resources.getString(prefKeyId);
        String encodedValue = prefs.getString(prefKey, null);
        String value = defValue;
        if (encodedValue != null) {
            try {
                value = cipher.decrypt(encodedValue, prefKey);
            } catch (ValidationException e) {
                DebugLog.logThrowable(TAG, "Validation error while reading preference: " + prefKey, e);
            }
        }
        return value;
    }

    public void setLong(int prefKeyId, long longValue) {
        String value = String.valueOf(longValue);
        setString(prefKeyId, value);
    }

    public long getLong(int prefKeyId, long longDefValue) {
        String defValue = String.valueOf(longDefValue);
        String longValue = getString(prefKeyId, defValue);
        long defaultValue = longDefValue;
        try {
            // A decrypted value that is not a decimal long is logged and longDefValue returned
            // instead.
            defaultValue = Long.parseLong(longValue);
        } catch (NumberFormatException e) {
            DebugLog.logThrowable(TAG, "Error parsing Long!", e);
        }
        return defaultValue;
    }
}
