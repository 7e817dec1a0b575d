package com.norlelor.mycurrency.model.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonReader;

import app.util.DebugLog;
import app.util.TimeAndDeviceUtil;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.norlelor.mycurrencylite.R;

import f.b0;
import f.c0;
import f.d0;
import f.e0;
import f.v;
import f.x;
import f.y;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiKeyManager {
    private static final String logTag = DebugLog.classTag(ApiKeyManager.class);
    private static final x jsonMediaType = x.a("application/json; charset=utf-8");

    private final com.norlelor.preferences.TypedPreferences preferences;
    private final Context context;
    /**
     * Static, so the first key found is reused by every instance for the life of the process.
     */
    private static String cachedApiKey;
    private d.a.a.a vault;

    public ApiKeyManager(com.norlelor.preferences.TypedPreferences preferences, Context context) {
        this.preferences = preferences;
        this.context = context;

        String userName = TimeAndDeviceUtil.getDeviceId(context);

        try {
            final String prefName = "automaticallyKeyedPref";
            final String keyName = "automaticallyKeyedKey";

            // The device id is passed as the user name here.
            final d.a.a.a keyedVault = d.a.a.b.a(context, prefName, keyName, "automaticallyKeyed", 0, userName);
            final d.a.a.c_2 df = d.a.a.c_2.a();

            // An existing vault in slot 0 is reused; it is only registered when that slot is
            // empty.
            vault = df.a(0);
            if (vault == null) {
                df.a(0, "automaticallyKeyedPref", "automaticallyKeyed", keyedVault);
                vault = df.a(0);
            }
        } catch (GeneralSecurityException exception) {
            Crashlytics.log("Error initializing Vault.");
            Crashlytics.logException(exception);
        }

        // Remove leftovers of the legacy encrypted api key storage.
        final String legacyEncryptedApiKeyPrefName = "prefs_encrypted_my_currency_api_key";
        // Legacy cleanup runs only while the old preference exists, and clearLegacyKeys removes
        // it, so this happens once.
        if (this.preferences.hasPreference(legacyEncryptedApiKeyPrefName)) {
            clearLegacyKeys();
        }
    }

    /**
     * Sends the encrypted key to the decrypt endpoint and stores the result in the vault when
     * there is one. Returns null on any failure.
     */
    private String decryptApiKeyRemotely(String encryptedKey) {
        String decryptedKey = null;
        e0 responseBody = null;
        try {
            // Certificate pinning plus connect, read and write timeouts.
            final y.a clientBuilder = new y.a();
            clientBuilder.a(CertificatePins.certificatePinner);
            clientBuilder.a(15000L, TimeUnit.MILLISECONDS);
            clientBuilder.b(15000L, TimeUnit.MILLISECONDS);
            clientBuilder.c(15000L, TimeUnit.MILLISECONDS);

            final y client = clientBuilder.a();

            v.a urlBuilder = new v.a();
            urlBuilder.g("https");
            urlBuilder.d("api-host.example");
            urlBuilder.a("sec-api");
            urlBuilder.a("keymanager");
            urlBuilder.a("decrypt");
            v url = urlBuilder.a();

            JSONObject jsonData = new JSONObject();
            jsonData.put("enc_key", encryptedKey);
            c0 requestBody = c0.a(jsonMediaType, jsonData.toString());
            b0.a requestBuilder = new b0.a();
            requestBuilder.a(url);
            requestBuilder.a("Content-Type", "application/json");
            requestBuilder.a(requestBody);
            b0 request = requestBuilder.a();

            final d0 response = FirebasePerfOkHttpClient.execute(client.a(request));
            responseBody = response.a();

            if (response.v() && (responseBody != null)) {
                decryptedKey = parseDecryptedKey(responseBody.a());
            }
        } catch (IOException | JSONException exception) {
            Crashlytics.log("fetchApiKeyFromRemoteService: Error loading/parsing api key");
            Crashlytics.logException(exception);
            exception.printStackTrace();
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }

        // A key is persisted only after the remote call succeeds, so a failed call leaves the
        // vault unchanged.
        if (decryptedKey != null) {
            saveToVault(decryptedKey);
        }

        return decryptedKey;
    }

    private void saveToVault(final String decryptedKey) {
        if (vault != null) {
            try {
                vault.edit().putString("sec_pref_api_key", decryptedKey).apply();
            } catch (RuntimeException exception) {
                Crashlytics.log("Error saving api key to Vault");
                Crashlytics.logException(exception);
            }
        }
    }

    /**
     * The lookup order is the memory cache, then the vault, then the remote service. A null result
     * is not cached, so the next call retries.
     */
    public String getApiKey(String encryptedKey) {
        if (cachedApiKey != null) {
            return cachedApiKey;
        }

        if (vault != null) {
            try {
                // A vault read failure is logged and falls through to the remote decrypt.
                cachedApiKey = vault.getString("sec_pref_api_key", null);
            } catch (RuntimeException exception) {
                Crashlytics.log("Error loading api key from Vault");
                Crashlytics.logException(exception);
            }
        }

        if (cachedApiKey == null) {
            cachedApiKey = decryptApiKeyRemotely(encryptedKey);
        }

        return cachedApiKey;
    }

    /**
     * Returns the dec_key string, or null if it is absent; any other fields are skipped.
     */
    private String parseDecryptedKey(InputStream responseStream) throws IOException {
        final JsonReader reader = new JsonReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8));
        String decKey = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("dec_key".equals(name)) {
                decKey = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        reader.close();

        return decKey;
    }

    /**
     * Removes the old secure preference and the old keystore key, and clears the legacy marker
     * preference last so a partial failure still ends the cleanup.
     */
    private void clearLegacyKeys() {
        final com.norlelor.preferences.ResourcePreferences securePreferences = new com.norlelor.preferences.SecurePreferences(context, R.string.obfuscated_prefs_store);
        // Check for existing key in preferences store
        if (securePreferences.hasPreference(R.string.obfuscated_api_key)) {
            securePreferences.removePreference(R.string.obfuscated_api_key);
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Loading with null is required before the Android keystore can be queried.
            keyStore.load(null); // Load device key storage.

            final String mcKeyAlias = "mc_rsa_key";
            // Check if the key already exists
            if (keyStore.containsAlias(mcKeyAlias)) {
                DebugLog.logWarning(logTag, "generateKeyPair: DELETING KEY!");
                keyStore.deleteEntry(mcKeyAlias);
            }
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException exception) {
            Crashlytics.log("Cannot delete key from Keystore");
            Crashlytics.logException(exception);
        }

        final String legacyEncryptedApiKeyPrefName = "prefs_encrypted_my_currency_api_key";
        preferences.removePreference(legacyEncryptedApiKeyPrefName);
    }
}
