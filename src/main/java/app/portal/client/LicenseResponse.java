/*
 * License reply from the portal, holding its status, the license and signature bytes, and a token.
 * All three values are null when the reply is built by empty.
 */
package app.portal.client;

import java.util.Arrays;

public class LicenseResponse extends PortalResponse {
    private final byte[] licensePList;
    private final byte[] signature;
    private final String token;

    private LicenseResponse(PortalStatus status, byte[] licensePList, byte[] signature, String token) {
        super(status);
        // The arrays are stored and returned without copying, so every caller sees the same array
        // objects.
        this.licensePList = licensePList;
        this.signature = signature;
        this.token = token;
    }

    static LicenseResponse empty(PortalStatus status) {
        return new LicenseResponse(status, null, null, null);
    }

    static LicenseResponse of(PortalStatus status, byte[] licensePList, byte[] signature, String token) {
        return new LicenseResponse(status, licensePList, signature, token);
    }

    public byte[] getLicensePList() {
        return this.licensePList;
    }

    public String getToken() {
        return this.token;
    }

    public byte[] getSignature() {
        return this.signature;
    }

    public String toString() {
        // Arrays.toString prints null for the arrays of an empty response, so a failed reply still
        // formats without error.
        return "{status=" + this.getStatus() + ", licensePList=" + Arrays.toString(this.licensePList) + ", signature=" + Arrays.toString(this.signature) + ", token=" + this.token + "}";
    }
}
