/*
 * Checks a signature over a byte array with an RSA public key. Subclasses supply the key as
 * X.509-encoded bytes and the algorithm name passed to Signature.getInstance.
 */
package app.control.util;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SignatureVerifier {

    private static final Logger logger = LoggerFactory.getLogger("SignatureVerifier");

    protected SignatureVerifier() {
    }

    protected abstract byte[] publicKeyBytes();

    protected abstract String algorithm();

    /**
     * The key is decoded again on each verify call; a malformed key throws IllegalStateException,
     * which verify does not catch.
     */
    private RSAPublicKey loadPublicKey() {
        try {
            KeyFactory keyFactory = java.security.KeyFactory.getInstance("RSA");
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes());
            return (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Security error loading public key", e);
        }
    }

    public boolean verify(byte[] decrypted, byte[] signature) {
        // Null data or a null signature counts as a failed check rather than an error.
        if(decrypted == null || signature == null)
            return false;

        try {
            Signature publicSignature = java.security.Signature.getInstance(algorithm());
            publicSignature.initVerify(loadPublicKey());
            publicSignature.update(decrypted);
            return publicSignature.verify(signature);
        } catch (GeneralSecurityException e) {
            logger.error("Error verifying signature", e);
            return false;
        }
    }
}
