/*
 * Device-list reply from the portal, holding its status, the maximum device count it reports, and
 * the devices. Instances are built only through the two package-private factories.
 */
package app.portal.client;

import java.util.Collections;
import java.util.Set;

public class DevicesResponse extends PortalResponse {
    private final int maxDevices;
    private final Set<DeviceInfo> devices;

    private DevicesResponse(PortalStatus status, int maxDevices, Set<DeviceInfo> devices) {
        super(status);
        this.maxDevices = maxDevices;
        // Stored as a read-only view, so callers cannot add or remove devices, though the view
        // still reflects the set passed in.
        this.devices = Collections.unmodifiableSet(devices);
    }

    static DevicesResponse empty(PortalStatus status) {
        // Used for failed statuses: maxDevices 0 and no devices.
        return new DevicesResponse(status, 0, Collections.emptySet());
    }

    static DevicesResponse of(PortalStatus status, int maxDevices, Set<DeviceInfo> devices) {
        return new DevicesResponse(status, maxDevices, devices);
    }

    public Set<DeviceInfo> getDevices() {
        return this.devices;
    }

    public int getMaxDevices() {
        return this.maxDevices;
    }

    public String toString() {
        return "{status=" + this.getStatus() + ", maxDevices=" + this.maxDevices + ", devices=" + this.devices + "}";
    }
}
