package app.calendar;

import app.AppMain;
import app.model.Event;

import j.a0.d.k_2;
import j.u.d0;
import j.u.h_2;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * While calendarsById is null, findCalendar returns null for every id.
 */
public final class FileCalendarSource implements CalendarSource {
    private static final Logger logger;
    private Map<String, FileEntry> calendarsById;

    static {
        logger = LoggerFactory.getLogger("FileCalendarSource");
    }

    static final class FileEntry {
        private j.g_2 events;
        private AppMain calendarSource;
        private File file;

        /**
         * Falls back to the file name when the source has no X-WR-CALNAME attribute.
         */
        public final String getDisplayName() {
            Event calName = this.calendarSource.resolve("X-WR-CALNAME");
            if (calName != null) {
                calName.getTitle();
                throw null;
            }
            String name = this.file.getName();
            k_2.d(name, "file.name");
            return name;
        }

        public final Set<String> getEvents() {
            return (Set) this.events.getValue();
        }
    }

    public FileCalendarSource(File file, String str, boolean z) {
        k_2.e(file, "rootFile");
        k_2.e(str, "idPrefix");
        new CalendarEventsCache() {
        };
    }

    /**
     * Builds a new CalendarMetaInfo on every call, so the display name and events are read again
     * each time.
     */
    @Override
    public CalendarMetaInfo findCalendar(String str) {
        FileEntry fileEntry;
        k_2.e(str, "calendarId");
        Map<String, FileEntry> map2 = this.calendarsById;
        if (map2 != null && (fileEntry = map2.get(str)) != null) {
            return new CalendarMetaInfo(str, fileEntry.getDisplayName(), fileEntry.getEvents());
        }
        return null;
    }

    /**
     * Maps each entry through EntryMapper, which resolves every calendar's display name on each
     * call.
     */
    @Override
    public Set<CalendarMetaInfo> getCalendars() {
        Map<String, FileEntry> map3 = this.calendarsById;
        if (map3 != null) {
            return j.e0.d.m(j.e0.d.i(h_2.m(map3.entrySet()), EntryMapper.instance));
        }
        return d0.b();
    }
}
