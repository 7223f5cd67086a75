/*
 * Encrypts or decrypts a byte array with a cipher from PassphraseCipher chosen by keyLabel,
 * writing or reading a fixed 32-byte header ahead of the ciphertext.
 */
package app.reminder;

import java.security.SecureRandom;

import javax.crypto.Cipher;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;

import util.Preconditions;

public final class CryptoTask implements Function0 {
    public final boolean encrypt;
    public final byte[] data;
    public final String keyLabel;

    public CryptoTask(boolean encrypt, byte[] data, String keyLabel) {
        this.encrypt = encrypt;
        this.data = data;
        this.keyLabel = keyLabel;
    }

    // Layout: 4-byte magic, 16-byte salt, 12-byte IV, then the ciphertext.
    @Override
    public final Object invoke() {
        try {
            byte[] content = this.data;
            if (this.encrypt) {
                // Accepts 1 to 4,194,256 bytes; empty or larger input goes to Preconditions.
                if (1 <= content.length && content.length < 4194257) {
                    byte[] salt = new byte[16];
                    SecureRandom random = PassphraseCipher.RANDOM;
                    // Every call takes a fresh salt and IV from the shared RANDOM, so encrypting
                    // the same bytes twice gives different output.
                    random.nextBytes(salt);
                    byte[] iv = new byte[12];
                    random.nextBytes(iv);
                    byte[] header = ArraysKt.plus(ArraysKt.plus(PassphraseCipher.HEADER, salt), iv);
                    // createCipher gets the full 32-byte header on both paths, so decryption must
                    // see exactly the bytes that encryption used.
                    Cipher cipher = PassphraseCipher.createCipher(Cipher.ENCRYPT_MODE, this.keyLabel, salt, iv, header);
                    byte[] encrypted = cipher.doFinal(content);
                    return ArraysKt.plus(header, encrypted);
                }
                Preconditions.failRequirement("Failed requirement.");
            } else if (PassphraseCipher.hasMagicHeader(content)) {
                Cipher cipher = PassphraseCipher.createCipher(Cipher.DECRYPT_MODE, this.keyLabel, ArraysKt.copyOfRange(content, 4, 20), ArraysKt.copyOfRange(content, 20, 32), ArraysKt.copyOfRange(content, 0, 32));
                // The ciphertext starts at offset 32: for 100 input bytes, 68 bytes are decrypted.
                return cipher.doFinal(content, 32, content.length - 32);
            } else {
                Preconditions.failRequirement("Failed requirement.");
            }
            return null;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
