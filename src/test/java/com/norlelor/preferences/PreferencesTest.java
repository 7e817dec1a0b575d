/*
 * Robolectric tests for two preference wrappers. TypedPreferences reads and writes the default
 * shared preferences by string-resource key, taking defaults either as resource ids or as plain
 * values. SecurePreferences stores values in a named private file in a form that is not plain
 * text, and a value is only accepted under the key it was written for.
 */
package com.norlelor.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.preference.PreferenceManager;


import com.norlelor.mycurrencylite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void typedPreferencesUseResourceKeysAndDefaults() {
        TypedPreferences prefs = new TypedPreferences(context);
        // On a fresh store, the default comes from the resource prefs_last_update_default; here it
        // reads 0.
        assertEquals(0L, prefs.getLong(R.string.prefs_last_update, R.string.prefs_last_update_default));
        prefs.setLong(R.string.prefs_last_update, 42L);
        assertEquals(42L, prefs.getLong(R.string.prefs_last_update, 0L));
        assertEquals("2", prefs.getString(R.string.prefs_precision, R.string.prefs_precision_default));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefs_precision_key", "4").commit();
        assertEquals("4", prefs.getString(R.string.prefs_precision, R.string.prefs_precision_default));
        // a default that is no number falls back to 0
        assertEquals(0L, prefs.getLong(R.string.prefs_app_launches, R.string.app_name));
    }

    @Test
    public void secureValuesAreEncryptedAndBoundToTheirKey() {
        SecurePreferences secure = new SecurePreferences(context, R.string.promo_code_status_file);
        secure.setLong(R.string.cfg_promo_code_status, 5L);
        assertEquals(5L, secure.getLong(R.string.cfg_promo_code_status, 0L));
        String stored = context.getSharedPreferences("promo_code_status", Context.MODE_PRIVATE)
                .getString("cfg_promo_code_status", null);
        // The stored text must differ from the plain "5", so the value is not kept readable.
        assertNotEquals("5", stored);
        // a value copied under another key, or tampered with, is refused and the default returned
        context.getSharedPreferences("promo_code_status", Context.MODE_PRIVATE).edit()
                .putString("prefs_last_update", stored).commit();
        // A copy moved under another key is refused, and the default -1 is returned.
        assertEquals(-1L, secure.getLong(R.string.prefs_last_update, -1L));
        char[] chars = stored.toCharArray();
        // Swaps the third-last character between A and B: the length stays the same but the
        // content changes, and reading gives the default.
        chars[chars.length - 3] = chars[chars.length - 3] == 'A' ? 'B' : 'A';
        context.getSharedPreferences("promo_code_status", Context.MODE_PRIVATE).edit()
                .putString("cfg_promo_code_status", new String(chars)).commit();
        assertEquals(-1L, secure.getLong(R.string.cfg_promo_code_status, -1L));
    }
}
