/*
 * Immutable description of one calendar: its id, display name and event names. It can be written
 * out as JSON. It is compared and hashed by id alone, so two instances with the same id count as
 * one in sets.
 */
package app.calendar;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.Set;

/**
 * Contains information about a calendar.
 */
public final class CalendarMetaInfo {
    private final String calendarId;
    private final String displayName;
    private final Set<String> eventNames;

    public CalendarMetaInfo(String id, String displayName, Set<String> events) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        Intrinsics.checkNotNullParameter(events, "events");
        this.calendarId = id;
        this.displayName = displayName;
        this.eventNames = events;
    }

    /**
     * Copies the names into a new JSON array in the set's own iteration order.
     */
    private final org.json.JSONArray eventsToJson() {
        org.json.JSONArray bVar = new org.json.JSONArray();
        Iterator<String> it = this.eventNames.iterator();
        while (it.hasNext()) {
            bVar.put((String) it.next());
        }
        return bVar;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    /**
     * Writes id, displayName and events. An org.json.JSONException raised while building is rethrown unchecked as
     * IllegalStateException.
     */
    public final org.json.JSONObject toJson() {
        try {
            org.json.JSONObject dVar = new org.json.JSONObject();
            dVar.put("id", this.calendarId);
            dVar.put("displayName", this.displayName);
            dVar.put("events", eventsToJson());
            return dVar;
        } catch (org.json.JSONException e2) {
            throw new IllegalStateException(e2);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Only the id is compared, which matches hashCode; equal instances may still differ in
        // display name and event names.
        if (this != obj) {
            if (!(obj instanceof CalendarMetaInfo)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.calendarId, ((CalendarMetaInfo) obj).calendarId)) {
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
        // Event names are omitted; for id a and name B this gives CalendarMetaInfo{id='a',
        // displayName='B'}.
        return "CalendarMetaInfo{id='" + this.calendarId + "', displayName='" + this.displayName + "'}";
    }
}
