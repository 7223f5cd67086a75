/*
 * Keeps a meeting's passcode and invite link in the "secure_meeting_credentials" preferences,
 * keyed by meeting id. The JSON {"passcode", "inviteUrl"} is sealed with AES-GCM under a key that
 * lives in the AndroidKeyStore, and stored as Base64 of the 12-byte IV followed by the ciphertext.
 */
package app.datastore;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.ArraysKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class CredentialStore {
    private static final String KEY_ALIAS = "meeting_credentials";

    public final Context context;

    public CredentialStore(Context context) {
        this.context = context;
    }

    public final void save(String id, String passcode, String inviteUrl)
            throws GeneralSecurityException, IOException, JSONException {
        // A null inviteUrl leaves the key out, which reads back as null.
        String json = new JSONObject().put("passcode", passcode).put("inviteUrl", inviteUrl).toString();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] sealed = ArraysKt.plus(cipher.getIV(), cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        context.getSharedPreferences("secure_meeting_credentials", Context.MODE_PRIVATE).edit()
                .putString(id, Base64.encodeToString(sealed, Base64.NO_WRAP))
                .apply();
    }

    /** The stored JSON text; a value that was altered or sealed under another key throws. */
    public static String decrypt(String stored) throws GeneralSecurityException, IOException {
        byte[] sealed = Base64.decode(stored, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, sealed, 0, 12));
        return new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
    }

    private static SecretKey key() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
    }
}
