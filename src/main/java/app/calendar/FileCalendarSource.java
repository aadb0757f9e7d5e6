/*
 * Serves calendars read from .ics files in one folder. The constructor parses each matching file
 * with ical4j into a FileEntry keyed by prefix plus file name; files that fail to parse are logged
 * and left out. Later lookups read only that map. findCalendar and getCalendars build
 * CalendarMetaInfo from an entry's display name and its lazily collected event summaries.
 * getFilter returns a predicate that checks the stored calendar for an occurrence at a given time.
 */
package app.calendar;

import app.AppMain;
import app.model.Event;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.component.VEvent;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileCalendarSource implements CalendarSource {
    private static final Logger logger;
    private Map<String, FileEntry> calendarsById;

    static {
        logger = LoggerFactory.getLogger("FileCalendarSource");
    }

    static final class FileEntry {
        /**
         * Event summaries are collected on the first getEvents call and then reused; the parsed
         * calendar is kept for later isActive checks.
         */
        private kotlin.Lazy events;
        private AppMain calendarSource;
        private File file;
        private Calendar calendar;

        FileEntry(File file) throws Exception {
            this.file = file;
            // The stream is closed once parsing ends, whether or not it succeeded. A parse error
            // leaves this constructor as an exception.
            try (InputStream in = new FileInputStream(file)) {
                this.calendar = new CalendarBuilder().build(in);
            }
            this.calendarSource = new AppMain(calendar);
            this.events = kotlin.LazyKt.lazy(() -> {
                Set<String> names = new LinkedHashSet<>();
                // Duplicate summaries collapse into one name, and the linked set keeps them in
                // first-seen order. Events with no summary are skipped.
                for (Component event : calendar.getComponents(Component.VEVENT)) {
                    if (((VEvent) event).getSummary() != null) {
                        names.add(((VEvent) event).getSummary().getValue());
                    }
                }
                return names;
            });
        }

        /**
         * Whether an occurrence of one of the named events spans the time.
         */
        final boolean isActive(Set<String> eventNames, long time) {
            // A one-millisecond window [time, time+1) stands for the instant. An event counts when
            // ical4j finds one of its occurrences overlapping that window, recurrences included.
            Period instant = new Period(new DateTime(time), new DateTime(time + 1));
            for (Component event : calendar.getComponents(Component.VEVENT)) {
                VEvent vEvent = (VEvent) event;
                if (vEvent.getSummary() != null && eventNames.contains(vEvent.getSummary().getValue())
                        && !vEvent.calculateRecurrenceSet(instant).isEmpty()) {
                    return true;
                }
            }
            return false;
        }

        public final String getDisplayName() {
            // Uses the calendar's X-WR-CALNAME property when present, and otherwise the file name,
            // such as work.ics.
            Event calName = this.calendarSource.resolve("X-WR-CALNAME");
            if (calName != null) {
                return calName.getTitle();
            }
            String name = this.file.getName();
            Intrinsics.checkNotNullExpressionValue(name, "file.name");
            return name;
        }

        public final Set<String> getEvents() {
            return (Set) this.events.getValue();
        }
    }

    public FileCalendarSource(File file, String str, boolean z) {
        Intrinsics.checkNotNullParameter(file, "rootFile");
        Intrinsics.checkNotNullParameter(str, "idPrefix");
        new CalendarEventsCache() {
        };
        // Each .ics file in the folder is one calendar, with the file name after the prefix as id.
        calendarsById = new LinkedHashMap<>();
        // The extension test ignores case, so WORK.ICS matches. listFiles yields null when the
        // path is not a readable folder, and that null becomes an empty array.
        File[] files = file.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".ics"));
        for (File calendarFile : files == null ? new File[0] : files) {
            try {
                calendarsById.put(str + "/" + calendarFile.getName(), new FileEntry(calendarFile));
            } catch (Exception e) {
                logger.warn("Could not read calendar " + calendarFile, e);
            }
        }
    }

    @Override
    public CalendarFilter getFilter(String calendarId, Set<String> events) {
        Map<String, FileEntry> map = this.calendarsById;
        FileEntry fileEntry = map == null ? null : map.get(calendarId);
        // The returned predicate holds the entry and the event set, so each call scans the
        // calendar again rather than using a precomputed answer.
        return fileEntry == null ? null : time -> fileEntry.isActive(events, time);
    }

    @Override
    public CalendarMetaInfo findCalendar(String str) {
        FileEntry fileEntry;
        Intrinsics.checkNotNullParameter(str, "calendarId");
        Map<String, FileEntry> map2 = this.calendarsById;
        if (map2 != null && (fileEntry = map2.get(str)) != null) {
            return new CalendarMetaInfo(str, fileEntry.getDisplayName(), fileEntry.getEvents());
        }
        return null;
    }

    @Override
    public Set<CalendarMetaInfo> getCalendars() {
        Map<String, FileEntry> map3 = this.calendarsById;
        if (map3 != null) {
            // Maps each entry through EntryMapper, in map order, into a set of CalendarMetaInfo.
            return kotlin.sequences.SequencesKt.toSet(kotlin.sequences.SequencesKt.map(CollectionsKt.asSequence(map3.entrySet()), EntryMapper.instance));
        }
        return SetsKt.emptySet();
    }
}
