/*
 * Supplies the plain API key by looking in three places in turn: a static in-memory cache, then an
 * encrypted shared-preferences vault, then a remote decrypt endpoint that receives the encrypted
 * key over a pinned HTTPS connection. The constructor opens or registers the vault. If a legacy
 * preference is present, it also wipes the older storage before any lookup happens. getApiKey
 * drives the flow: decryptApiKeyRemotely calls parseDecryptedKey to read the reply and saveToVault
 * to persist it, so later instances find the key without a network call.
 */
package com.norlelor.mycurrency.model.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonReader;

import app.util.DebugLog;
import app.util.TimeAndDeviceUtil;

import com.bottlerocketstudios.vault.SharedPreferenceVault;
import com.bottlerocketstudios.vault.SharedPreferenceVaultFactory;
import com.bottlerocketstudios.vault.SharedPreferenceVaultRegistry;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.norlelor.mycurrencylite.R;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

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
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    private final com.norlelor.preferences.TypedPreferences preferences;
    private final Context context;
    /**
     * Static, so a key found by any instance is returned by every later instance without touching
     * the vault or the network. It stays null until some lookup succeeds.
     */
    private static String cachedApiKey;
    /**
     * Null if vault setup threw; every vault read and write checks for null and is skipped in that
     * case.
     */
    private SharedPreferenceVault vault;

    public ApiKeyManager(com.norlelor.preferences.TypedPreferences preferences, Context context) {
        this.preferences = preferences;
        this.context = context;

        // The device id is passed to the vault factory as its user-name argument.
        String userName = TimeAndDeviceUtil.getDeviceId(context);

        try {
            final String prefName = "automaticallyKeyedPref";
            final String keyName = "automaticallyKeyedKey";

            final SharedPreferenceVault keyedVault = SharedPreferenceVaultFactory.getAppKeyedCompatAes256Vault(context, prefName, keyName, "automaticallyKeyed", 0, userName);
            final SharedPreferenceVaultRegistry registry = SharedPreferenceVaultRegistry.getInstance();

            // Registry slot 0 is shared process-wide. The first instance registers its vault
            // there; later instances reuse that one, and the vault built just above goes unused.
            vault = registry.getVault(0);
            if (vault == null) {
                registry.addVault(0, "automaticallyKeyedPref", "automaticallyKeyed", keyedVault);
                vault = registry.getVault(0);
            }
        } catch (GeneralSecurityException exception) {
            Crashlytics.log("Error initializing Vault.");
            Crashlytics.logException(exception);
        }

        // Remove leftovers of the legacy encrypted api key storage.
        final String legacyEncryptedApiKeyPrefName = "prefs_encrypted_my_currency_api_key";
        // The legacy preference acts as the marker that cleanup is still due; clearLegacyKeys
        // removes it last.
        if (this.preferences.hasPreference(legacyEncryptedApiKeyPrefName)) {
            clearLegacyKeys();
        }
    }

    /**
     * Returns the decrypted key, or null on a non-2xx status, a missing body, a body without
     * "dec_key", or any I/O or JSON error. A new pinned client with 15-second connect, read and
     * write timeouts is built on every call.
     */
    private String decryptApiKeyRemotely(String encryptedKey) {
        String decryptedKey = null;
        ResponseBody responseBody = null;
        try {
            // Certificate pinning plus connect, read and write timeouts.
            final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.certificatePinner(CertificatePins.certificatePinner);
            clientBuilder.connectTimeout(15000L, TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(15000L, TimeUnit.MILLISECONDS);
            clientBuilder.writeTimeout(15000L, TimeUnit.MILLISECONDS);

            final OkHttpClient client = clientBuilder.build();

            HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
            urlBuilder.scheme("https");
            urlBuilder.host(System.getProperty("api-host.example", "api-host.example"));
            urlBuilder.addPathSegment("sec-api");
            urlBuilder.addPathSegment("keymanager");
            urlBuilder.addPathSegment("decrypt");
            HttpUrl url = urlBuilder.build();

            // The request body is a JSON object with the single field enc_key holding the
            // encrypted key.
            JSONObject jsonData = new JSONObject();
            jsonData.put("enc_key", encryptedKey);
            RequestBody requestBody = RequestBody.create(jsonMediaType, jsonData.toString());
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.addHeader("Content-Type", "application/json");
            requestBuilder.post(requestBody);
            Request request = requestBuilder.build();

            // Runs synchronously, so Android requires this to be called off the main thread.
            final Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            responseBody = response.body();

            if (response.isSuccessful() && (responseBody != null)) {
                decryptedKey = parseDecryptedKey(responseBody.byteStream());
            }
        } catch (IOException | JSONException exception) {
            Crashlytics.log("fetchApiKeyFromRemoteService: Error loading/parsing api key");
            Crashlytics.logException(exception);
            exception.printStackTrace();
        } finally {
            // Closing the body in finally releases the connection on both the success and the
            // failure paths.
            if (responseBody != null) {
                responseBody.close();
            }
        }

        // Only a successful result is persisted, so a failure leaves the vault untouched and the
        // next call tries the network again.
        if (decryptedKey != null) {
            saveToVault(decryptedKey);
        }

        return decryptedKey;
    }

    /**
     * Writes asynchronously via apply. A runtime failure is logged, and the key then lives only in
     * the static cache.
     */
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
     * The argument is used only when both the cache and the vault miss. A null result is not
     * cached, so each later call tries the vault and the network again.
     */
    public String getApiKey(String encryptedKey) {
        if (cachedApiKey != null) {
            return cachedApiKey;
        }

        if (vault != null) {
            try {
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
     * Reads the top-level object and returns the string under "dec_key", skipping every other
     * member. For example, {"status":"ok","dec_key":"abc"} yields "abc", and a reply without that
     * name yields null. Malformed JSON surfaces as an IOException, which the caller catches.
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
     * Removes three traces of the older storage: the entry in the secure preferences store, the
     * "mc_rsa_key" keystore alias, and the plain marker preference.
     */
    private void clearLegacyKeys() {
        final com.norlelor.preferences.ResourcePreferences securePreferences = new com.norlelor.preferences.SecurePreferences(context, R.string.obfuscated_prefs_store);
        // Check for existing key in preferences store
        if (securePreferences.hasPreference(R.string.obfuscated_api_key)) {
            securePreferences.removePreference(R.string.obfuscated_api_key);
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android key store must be loaded before it can be queried; it takes no password,
            // hence null.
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

        // Removed after the key store step, whose errors are caught. The marker therefore goes
        // even if key deletion fails, and the constructor does not trigger cleanup again.
        final String legacyEncryptedApiKeyPrefName = "prefs_encrypted_my_currency_api_key";
        preferences.removePreference(legacyEncryptedApiKeyPrefName);
    }
}
