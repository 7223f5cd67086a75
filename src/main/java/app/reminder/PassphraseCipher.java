/*
 * Supports passphrase-based authenticated encryption. hasMagicHeader checks that a byte array is
 * within size bounds and starts with the fixed four-byte header. createCipher derives an AES key
 * from the passphrase and salt, then returns a cipher in AES/GCM mode bound to the given IV and
 * associated data. The caller supplies the salt, IV and AAD. The same values must be used for
 * decryption as for encryption, or the GCM tag check fails.
 */
package app.reminder;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class PassphraseCipher {
    public static final byte[] HEADER = new byte[] { 76, 83, 67, 1 };
    public static final SecureRandom RANDOM = new SecureRandom();

    // Checks the size bounds and the leading four magic bytes.
    public static boolean hasMagicHeader(byte[] bytes) {
        int length = bytes.length;
        // Accepts 49 up to 4194304 bytes (4 MiB) inclusive; any shorter input or any other first
        // four bytes returns false.
        return 49 <= length && length < 4194305 && Arrays.equals(kotlin.collections.ArraysKt.copyOfRange(bytes, 0, 4), HEADER);
    }

    // Derives an AES-256 key from the passphrase with PBKDF2 and sets up AES-GCM with the given IV and AAD.
    public static Cipher createCipher(int mode, String passphrase, byte[] salt, byte[] iv, byte[] aad)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        int length = passphrase.length();
        // Only passphrases of 8 to 256 characters derive a key; any other length goes to
        // util.Preconditions.failRequirement.
        if (8 <= length && length < 257) {
            char[] chars = passphrase.toCharArray();
            // PBKDF2 with 600000 iterations yields a 256-bit key, so the cipher below is AES-256.
            PBEKeySpec spec = new PBEKeySpec(chars, salt, 600000, 256);
            // PBEKeySpec keeps its own copy of the password, so this array is wiped at once. The
            // spec's copy is cleared in the finally below.
            Arrays.fill(chars, 0, chars.length, '\0');
            byte[] encoded;
            try {
                encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            } finally {
                spec.clearPassword();
            }
            Cipher instance;
            try {
                instance = Cipher.getInstance("AES/GCM/NoPadding");
                // A 128-bit GCM tag is used. The mode is the javax.crypto one the caller passes,
                // such as Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
                instance.init(mode, new SecretKeySpec(encoded, "AES"), new GCMParameterSpec(128, iv));
                // AAD must be supplied before any data, so it is added here, before the cipher is
                // returned to the caller.
                instance.updateAAD(aad);
            } finally {
                // The raw derived key bytes are zeroed whether cipher setup succeeds or throws.
                Arrays.fill(encoded, 0, encoded.length, (byte) 0);
            }
            return instance;
        }
        util.Preconditions.failRequirement("Failed requirement.");
        return null;
    }
}
