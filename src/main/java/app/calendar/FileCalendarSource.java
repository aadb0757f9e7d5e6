package app.calendar;

import app.AppMain;
import app.model.Event;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;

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
        private kotlin.Lazy events;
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
    }

    /**
     * Builds a new CalendarMetaInfo on every call, so the display name and events are read again
     * each time.
     */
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

    /**
     * Maps each entry through EntryMapper, which resolves every calendar's display name on each
     * call.
     */
    @Override
    public Set<CalendarMetaInfo> getCalendars() {
        Map<String, FileEntry> map3 = this.calendarsById;
        if (map3 != null) {
            return kotlin.sequences.SequencesKt.toList(kotlin.sequences.SequencesKt.map(CollectionsKt.asSequence(map3.entrySet()), EntryMapper.instance));
        }
        return SetsKt.emptySet();
    }
}
