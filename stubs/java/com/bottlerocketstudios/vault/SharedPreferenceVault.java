// Stand-in for a secure key-value vault library, which can't be had here: a vault is a
// SharedPreferences file of the app, with the two members the API key manager calls.
package com.bottlerocketstudios.vault;

import android.content.SharedPreferences;

public interface SharedPreferenceVault {

    String getString(String key, String defValue);

    SharedPreferences.Editor edit();
}
