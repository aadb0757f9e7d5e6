/*
 * Resolves the address string for a JavascriptDriverAddress. It reads the connection's stored
 * value from the profile resources by the config's id, and passes it through JsDecrypter when
 * JsDecrypter.isEncoded says so. When reading fails or yields nothing, it falls back to the
 * config's title. Callers reach it through the single INSTANCE.
 */
package com.dalrovia.droidcontrol.proto;

import app.profile.model.JavascriptDriverAddress;
import app.control.util.JsDecrypter;
import app.profile2.ProfileResources;
import app.profile2.ProfileUri;
import android.util.Base64;

import java.io.IOException;

public final class ConnectionAddressResolver {
    public static final ConnectionAddressResolver INSTANCE = new ConnectionAddressResolver();

    /**
     * When the text value counts as encoded, the same id is read again as bytes, and those bytes,
     * not the text, go to JsDecrypter.decrypt.
     */
    private String readDecodedValue(ProfileUri profileUri, JavascriptDriverAddress connectionConfig) throws IOException {
        String encodedValue = readRawValue(profileUri, connectionConfig);
        if (JsDecrypter.isEncoded(encodedValue)) {
            ProfileResources resources = new ProfileResources(profileUri, null);
            String connectionId = connectionConfig.getId();
            byte[] encoded = resources.readBytes(connectionId);
            String decoded = JsDecrypter.decrypt(encoded);
            return decoded;
        } else {
            return encodedValue;
        }
    }

    private ConnectionAddressResolver() {
    }

    /**
     * IOException and NullPointerException from reading are swallowed, so a missing resource or a
     * null id leads to the title fallback. An empty result is treated the same way as a missing
     * one.
     */
    public final String resolveAddress(ProfileUri profileUri, JavascriptDriverAddress connectionConfig) {
        String result = null;

        try {
            result = INSTANCE.readDecodedValue(profileUri, connectionConfig);
        } catch (IOException e) {
        } catch (NullPointerException e) {
        }

        String decodedValue = result;
        if (decodedValue != null && decodedValue.length() > 0) {
            return decodedValue;
        } else {
            String title = connectionConfig.getTitle();
            if (title != null && title.length() > 0 && JsDecrypter.isEncoded(title)) {
                String encodedTitle = title;
                // Unlike the stored value, the encoded title text is Base64-decoded here before it
                // is decrypted.
                byte[] titleBytes = Base64.decode(encodedTitle, Base64.DEFAULT);
                String decryptedTitle = JsDecrypter.decrypt(titleBytes);
                title = decryptedTitle;
            }

            return title;
        }
    }

    private String readRawValue(ProfileUri profileUri, JavascriptDriverAddress connectionConfig) throws IOException {
        ProfileResources resources = new ProfileResources(profileUri, null);
        String connectionId = connectionConfig.getId();
        String rawValue = resources.readConnection(connectionId);
        return rawValue;
    }
}
