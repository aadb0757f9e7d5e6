/*
 * Decrypts AES-encrypted script bytes into a string, and offers a length-and-content test for
 * whether a script text looks encrypted.
 */
package app.control.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsDecrypter {

    private static final Logger logger = LoggerFactory.getLogger("JSDecrypter");

    // placeholder: 256-bit AES key
    private static final byte[] key = new byte[32];

    public static String decrypt(byte[] src) {
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        try {
            final Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(), new IvParameterSpec(new byte[16]));
            // The decrypted bytes are decoded with the platform's default charset.
            return new String(cipher.doFinal(src));
        } catch (Exception e) {
            logger.error("Error decrypting code");
            // Any failure, including bad padding or a wrong key, is logged and rethrown unchecked,
            // so a caller never gets a partial result.
            throw new RuntimeException(e);
        }
    }

    private static Key aesKey() {
        return new SecretKeySpec(key, "AES");
    }

    /**
     * For example, a 150-character text without "function" counts as encoded; a text of 100
     * characters or fewer never does.
     */
    public static boolean isEncoded(String src) {
        if (src == null || src.length() <= 100)
            return false;
        // long text without "function" is taken to be encrypted
        return !src.contains("function");
    }
}
