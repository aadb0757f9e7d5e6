/*
 * Combines several calendar sources in list order. A lookup by id is answered by the first source
 * that knows the id, and the calendar list is the union over all sources.
 */
package app.calendar;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterCalendarSource implements CalendarSource {
    private static final Logger logger;
    private final List<CalendarSource> sources;

    static {
        logger = LoggerFactory.getLogger("MasterCalendarSource");
    }

    public MasterCalendarSource(List<? extends CalendarSource> list) {
        Intrinsics.checkNotNullParameter(list, "calendarSources");
        new HashSet<>();
        // Keeps the caller's list itself, so its order decides which source wins a lookup.
        this.sources = (List<CalendarSource>) list;
    }

    @Override
    public CalendarMetaInfo findCalendar(String str) {
        Intrinsics.checkNotNullParameter(str, "calendarId");
        for (CalendarSource calendarSource : this.sources) {
            CalendarMetaInfo findCalendar = calendarSource.findCalendar(str);
            if (findCalendar != null) {
                return findCalendar;
            }
        }
        return null;
    }

    /**
     * Like findCalendar, the earliest source that has the calendar answers.
     */
    @Override
    public CalendarFilter getFilter(String calendarId, Set<String> events) {
        for (CalendarSource calendarSource : this.sources) {
            // findCalendar serves only as a membership test here. For a file source it also builds
            // metadata, which may trigger loading of event names.
            if (calendarSource.findCalendar(calendarId) != null) {
                return calendarSource.getFilter(calendarId, events);
            }
        }
        return null;
    }

    @Override
    public Set<CalendarMetaInfo> getCalendars() {
        List<CalendarSource> list = this.sources;
        ArrayList arrayList = new ArrayList();
        for (CalendarSource calendarSource : list) {
            CollectionsKt.addAll(arrayList, calendarSource.getCalendars());
        }
        // CalendarMetaInfo equality uses only the id, so a calendar whose id an earlier source
        // already listed is dropped and the first one is kept.
        return CollectionsKt.toSet(arrayList);
    }
}
