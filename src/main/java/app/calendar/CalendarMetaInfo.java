package app.calendar;

import j.a0.d.k_2;

import java.util.Iterator;
import java.util.Set;

/**
 * Contains information about a calendar.
 */
public final class CalendarMetaInfo {
    private final String calendarId;
    private final String displayName;
    private final Set<String> eventNames;

    /**
     * The events set is stored by reference. Later changes made by the caller show up in
     * eventNames and in toJson.
     */
    public CalendarMetaInfo(String id, String displayName, Set<String> events) {
        k_2.e(id, "id");
        k_2.e(displayName, "displayName");
        k_2.e(events, "events");
        this.calendarId = id;
        this.displayName = displayName;
        this.eventNames = events;
    }

    private final l.b.b eventsToJson() {
        l.b.b bVar = new l.b.b();
        Iterator<String> it = this.eventNames.iterator();
        while (it.hasNext()) {
            bVar.n((String) it.next());
        }
        return bVar;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    /**
     * Writes id, displayName and events. An l.b.c raised while building is rethrown unchecked as
     * IllegalStateException.
     */
    public final l.b.d toJson() {
        try {
            l.b.d dVar = new l.b.d();
            dVar.B("id", this.calendarId);
            dVar.B("displayName", this.displayName);
            dVar.B("events", eventsToJson());
            return dVar;
        } catch (l.b.c e2) {
            throw new IllegalStateException(e2);
        }
    }

    /**
     * Equality looks only at calendarId, matching hashCode. Two instances with the same id but
     * different names or events are equal and collapse in a Set.
     */
    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof CalendarMetaInfo)) {
                return false;
            }
            if (!k_2.a(this.calendarId, ((CalendarMetaInfo) obj).calendarId)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.calendarId.hashCode();
    }

    @Override
    public String toString() {
        return "CalendarMetaInfo{id='" + this.calendarId + "', displayName='" + this.displayName + "'}";
    }
}
