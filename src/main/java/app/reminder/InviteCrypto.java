/*
 * Seals invitation payloads under a fresh AES-GCM key, opens them again, and checks whether a URI
 * has an accepted invite shape. seal and unseal share createCipher, so both sides use the same tag
 * length and AAD. Both also run checkHeader on the plaintext. The key and ciphertext travel as
 * Base64 strings, with the nonce carried as the first 12 bytes of the ciphertext.
 */
package app.reminder;

import android.net.Uri;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import util.Preconditions;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;

/** AES-GCM sealing of invitation payloads and validation of invite links. */
public abstract class InviteCrypto {
    public static final Regex TOKEN_PATTERN = new Regex("[A-Za-z0-9_-]{8,1600}");
    public static final Regex INVITE_PATTERN = new Regex("s1\\.[A-Za-z0-9_-]{16}\\.[A-Za-z0-9_-]{22}");
    /**
     * 22 characters is the unpadded Base64 length of the 16-byte key that seal generates.
     */
    public static final Regex ID_PATTERN = new Regex("[A-Za-z0-9_-]{22}");
    /**
     * The bounds follow from seal. The smallest payload checkHeader accepts is 5 bytes, giving 12
     * + 5 + 16 = 33 bytes, or 44 characters. The 12000-byte limit gives 12028 bytes, or 16038
     * characters.
     */
    public static final Regex BLOB_PATTERN = new Regex("[A-Za-z0-9_-]{44,16038}");
    public static final SecureRandom random = new SecureRandom();

    /**
     * Any user info or explicit port rejects the URI. Otherwise the scheme, host and path must
     * exactly match one of two sets: an https page, or the custom scheme with host invite and path
     * /open. Query and fragment are not examined.
     */
    public static boolean isInviteUri(Uri uri) {
        boolean valid = uri.getUserInfo() == null;
        if (!(uri.getPort() == -1)) valid = false;
        if(!(Intrinsics.areEqual(uri.getScheme(), "https")
                        && Intrinsics.areEqual(uri.getHost(), "elwsbt.github.io")
                        && Intrinsics.areEqual(uri.getPath(), "/connect/invite/")
                        || Intrinsics.areEqual(uri.getScheme(), "alvavan-connect")
                        && Intrinsics.areEqual(uri.getHost(), "invite")
                        && Intrinsics.areEqual(uri.getPath(), "/open")))
        {
            valid = false;
        }
            return valid;
    }

    public static Map seal(byte[] payload) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
       // Every call draws a new random key and nonce, so the returned key is the only way to open
       // this ciphertext. The key array is zeroed in finally once it has been encoded.
       if (payload.length <= 12000)
       {
            checkHeader(payload); byte[] key = new byte[16];
           SecureRandom secureRandom = random;
           secureRandom.nextBytes(key);
           byte[] nonce = new byte[12]; secureRandom.nextBytes(nonce);
           try {
               // The output is the payload followed by the 16-byte tag, and the nonce is prepended
               // to it before encoding.
               byte[] sealed = createCipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(payload); // encrypted
               Map mapOf = MapsKt.mapOf(new Pair<String, String>("key", Base64.encodeToString(key, 11)),
                       new Pair<String, String>("ciphertext", Base64.encodeToString(ArraysKt.plus(nonce, sealed), 11)));
               return mapOf;
           } finally {Arrays.fill(key, 0, 16, (byte) 0);}
        }
        else {
        Preconditions.failRequirement("Failed requirement.");
        return null;
        }
    }


        public static byte[] unseal(String ciphertext, String key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            if(BLOB_PATTERN.toPattern().matcher(ciphertext).matches() && ID_PATTERN.toPattern().matcher(key).matches())
            {
                // A tampered ciphertext, wrong key or altered AAD fails tag verification in
                // doFinal and throws before checkHeader runs. The decoded key is zeroed in finally
                // on both paths.
                byte[] sealed = Base64.decode(ciphertext, 11);
                byte[] keyBytes = Base64.decode(key, 11);
                try {
                    // The first 12 bytes are the GCM nonce.
                    byte[] plain = createCipher(Cipher.DECRYPT_MODE, keyBytes, ArraysKt.copyOfRange(sealed, 0, 12)).doFinal(sealed, 12, sealed.length - 12);

                    checkHeader(plain);
                    return plain;
                } finally {Arrays.fill(keyBytes, 0, keyBytes.length, (byte) 0);}
            }
            else
            {
                Preconditions.failRequirement("Failed requirement.");
                return null;
            }
        }

    /** AES-GCM cipher with a 128-bit tag, bound to the invitation format through its AAD. */
    public static Cipher createCipher(int mode, byte[] key, byte[] nonce) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Mode 1 encrypts and 2 decrypts, per the Cipher constants. The AAD is never stored in the
        // output, so changing its string makes every earlier ciphertext fail to open.
        Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
        instance.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] bytes = "AlvaVan Connect invite s1".getBytes(Charsets.UTF_8);
        instance.updateAAD(bytes);
        return instance;
    }

    /** Requires the "LSC" magic followed by format version 2. */
    public static void checkHeader(byte[] payload) {
        // A payload of only the four header bytes is rejected, so at least one body byte must
        // follow.
        if(payload.length <= 4
                || (payload[0] != ((byte) 0x4C))
                || (payload[1] !=  ((byte) 0x53))
                || (payload[2] !=  ((byte) 0x43))
                || (payload[3] !=  ((byte) 0x02))
)

    {
        Preconditions.failRequirement("Failed requirement.");
    }

    }
}
