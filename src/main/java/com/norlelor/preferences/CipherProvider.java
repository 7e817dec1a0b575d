/*
 * Turns one stored AES key into a value cipher. getCipher reads the key as Base64 from a private
 * preferences file; on the first call it generates a 256-bit key and commits it there. Each
 * encrypt picks a random 12-byte IV and returns Base64 of the IV followed by the ciphertext and
 * tag. decrypt splits that same layout apart again.
 */
package com.norlelor.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hands out the ValueCipher for SecurePreferences: AES-GCM under an app-private key made on first
 * use, with the preference key as associated data, so a value only decrypts under its own key.
 */
public class CipherProvider {

    private static final String KEY_STORE = "value_cipher";
    private static final String KEY_NAME = "aes_key";

    /**
     * Synchronized so that two concurrent first calls cannot each generate and store a different
     * key, which would leave values sealed under the overwritten key unreadable.
     */
    public static synchronized ValueCipher getCipher(Context context) {
        SharedPreferences store = context.getSharedPreferences(KEY_STORE, Context.MODE_PRIVATE);
        String encodedKey = store.getString(KEY_NAME, null);
        if (encodedKey == null) {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                encodedKey = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            // commit writes synchronously, so the key is saved before any value is sealed with it.
            store.edit().putString(KEY_NAME, encodedKey).commit();
        }
        return new AesGcmCipher(new SecretKeySpec(Base64.decode(encodedKey, Base64.NO_WRAP), "AES"));
    }

    private static final class AesGcmCipher implements ValueCipher {

        /**
         * decrypt uses the same constant to find where the ciphertext begins, so changing it makes
         * stored values unreadable.
         */
        private static final int IV_LENGTH = 12;
        private final SecretKey key;
        private final SecureRandom random = new SecureRandom();

        AesGcmCipher(SecretKey key) {
            this.key = key;
        }

        @Override
        public String encrypt(String value, String prefKey) {
            try {
                byte[] iv = new byte[IV_LENGTH];
                // Every call gets a new IV, because GCM needs a unique IV for each message under
                // one key.
                random.nextBytes(iv);
                byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv, prefKey)
                        .doFinal(value.getBytes(StandardCharsets.UTF_8));
                // The layout is the IV, then the ciphertext with its 16-byte tag; a 5-byte value
                // gives 12 + 5 + 16 = 33 bytes before Base64.
                byte[] out = new byte[IV_LENGTH + sealed.length];
                System.arraycopy(iv, 0, out, 0, IV_LENGTH);
                System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
                return Base64.encodeToString(out, Base64.NO_WRAP);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String decrypt(String value, String prefKey) throws ValidationException {
            try {
                byte[] in = Base64.decode(value, Base64.NO_WRAP);
                // Input of 12 bytes or fewer has no room for ciphertext and is rejected before any
                // cipher work.
                if (in.length <= IV_LENGTH) {
                    throw new ValidationException("Value too short");
                }
                byte[] iv = new byte[IV_LENGTH];
                System.arraycopy(in, 0, iv, 0, IV_LENGTH);
                byte[] plain = cipher(Cipher.DECRYPT_MODE, iv, prefKey)
                        .doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
                return new String(plain, StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new ValidationException(e.getMessage());
            }
        }

        private Cipher cipher(int mode, byte[] iv, String prefKey) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag, matching the 16 bytes that decryption expects at the end of the
            // input.
            cipher.init(mode, key, new GCMParameterSpec(128, iv));
            // Associated data has to be supplied before doFinal; both directions pass the same
            // prefKey, which must match byte for byte.
            cipher.updateAAD(prefKey.getBytes(StandardCharsets.UTF_8));
            return cipher;
        }
    }
}
