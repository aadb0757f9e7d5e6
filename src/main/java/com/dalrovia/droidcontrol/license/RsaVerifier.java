/*
 * Lazily created singleton that checks RSA signatures, choosing key and digest from the signature
 * length before delegating to SignatureVerifier.
 */
package com.dalrovia.droidcontrol.license;

import app.control.util.SignatureVerifier;

public class RsaVerifier extends SignatureVerifier {

    private static RsaVerifier instance;

    private RsaVerifier() {}

    public static RsaVerifier getInstance() {
        if (instance == null)
            instance = new RsaVerifier();
        return instance;
    }

    private boolean useShortKey;

    private static final byte[] publicKey512 = new byte[] {
            // X.509-encoded 512-bit RSA public key goes here
    };

    private static final byte[] publicKey2048 = new byte[] {
            // X.509-encoded 2048-bit RSA public key goes here
    };

    @Override
    protected byte[] publicKeyBytes() {
        return useShortKey ? publicKey512 : publicKey2048;
    }

    @Override
    protected String algorithm() {
        return useShortKey ? "SHA1withRSA" : "SHA256withRSA";
    }

    @Override
    public boolean verify(byte[] bytes, byte[] signature) {
        if (signature.length == 256) {
            useShortKey = false;
        } else if (signature.length == 64) {
            useShortKey = true;
        } else {
            return false;
        }
        return super.verify(bytes, signature);
    }

}
