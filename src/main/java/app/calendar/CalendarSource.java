package app.calendar;

import java.util.Set;

public interface CalendarSource {
    /**
     * Returns null when this source has no calendar with that id.
     */
    CalendarMetaInfo findCalendar(String calendarId);

    Set<CalendarMetaInfo> getCalendars();
}
