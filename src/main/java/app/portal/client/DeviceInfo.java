/*
 * Immutable record of one device as listed by the portal, ordered by name without regard to case.
 */
package app.portal.client;

import java.util.Date;

public class DeviceInfo implements Comparable<DeviceInfo> {
    private final String udid;
    private final String iid;
    private final String type;
    private final String name;
    private final Date lastRegistered;

    DeviceInfo(String udid, String iid, String type, String name, Date lastRegistered) {
        this.udid = udid;
        this.iid = iid;
        this.type = type;
        this.name = name;
        this.lastRegistered = lastRegistered;
    }

    @Override
    public int compareTo(DeviceInfo o) {
        // Orders by name ignoring case, so "Tablet" and "tablet" compare as 0; a null name on
        // either side throws NullPointerException.
        return this.name.compareToIgnoreCase(o.getName());
    }

    public String getIid() {
        return this.iid;
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Lists every field, udid included, with lastRegistered in the Date's own string form.
     */
    public String toString() {
        return "{udid=" + this.udid + ", iid=" + this.iid + ", type=" + this.type + ", name=" + this.name + ", lastRegistered=" + this.lastRegistered + "}";
    }
}
