package app.calendar;

import java.util.Set;

public interface CalendarSource {
    /**
     * Returns null when this source has no calendar with that id.
     */
    CalendarMetaInfo findCalendar(String calendarId);

    Set<CalendarMetaInfo> getCalendars();

    /**
     * Returns null when this source has no calendar with that id; else the filter that accepts the
     * times at which one of the named events takes place.
     */
    CalendarFilter getFilter(String calendarId, Set<String> events);
}
