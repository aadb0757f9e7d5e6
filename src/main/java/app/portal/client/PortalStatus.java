/*
 * Result code and localized message of one portal reply; only NOERROR counts as success.
 */
package app.portal.client;

import app.profile.model.LocalizedString;

public class PortalStatus {
    private final StatusCode code;
    private final LocalizedString message;

    PortalStatus(StatusCode code, LocalizedString message, String log) {
        this.code = code;
        this.message = message;
    }

    public LocalizedString getMessage() {
        return this.message;
    }

    public StatusCode getCode() {
        return this.code;
    }

    public boolean isSuccess() {
        return this.code == StatusCode.NOERROR;
    }

    public String toString() {
        // An empty message gives just the code name, such as NOERROR; otherwise the message
        // follows after a colon.
        if (this.message.isEmpty()) {
            return this.code.name();
        }
        return this.code.name() + ": " + this.message;
    }
}
