package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Host stand-in: the platform's reversible encryption of short texts (e.g. picture addresses kept
 * in old print templates): AES of the UTF-8 text, Base64 encoded, with a key derived from the
 * setting "encrypt.key". A text that is not such a cipher text cannot be decrypted (an
 * IllegalArgumentException).
 */
public final class EncryptUtils {

    private EncryptUtils() {
    }

    public static String decrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key());
            return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("not an encrypted text", e);
        }
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        String setting = System.getProperty("encrypt.key", "host-encrypt-key");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(setting.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
