/*
 * Base for portal replies: holds the parsed status, to which isSuccess defers.
 */
package app.portal.client;

public abstract class PortalResponse {
    private final PortalStatus status;

    PortalResponse(PortalStatus status) {
        this.status = status;
    }

    public PortalStatus getStatus() {
        return this.status;
    }

    public boolean isSuccess() {
        return this.status.isSuccess();
    }
}
