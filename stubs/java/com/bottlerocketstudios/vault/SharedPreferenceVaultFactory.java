// Stand-in for the vault library's factory (see SharedPreferenceVault): the vault keeps its values
// in the private preferences file named prefFileName.
package com.bottlerocketstudios.vault;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;

public class SharedPreferenceVaultFactory {

    public static SharedPreferenceVault getAppKeyedCompatAes256Vault(Context context, String prefFileName,
            String keyFileName, String keyAlias, int keyIndex, String presharedSecret)
            throws GeneralSecurityException {
        // The key arguments are ignored and values are stored as plain text, whereas the library's
        // vault encrypts them.
        final SharedPreferences prefs = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        return new SharedPreferenceVault() {
            @Override
            public String getString(String key, String defValue) {
                return prefs.getString(key, defValue);
            }

            @Override
            public SharedPreferences.Editor edit() {
                return prefs.edit();
            }
        };
    }
}
