/*
 * Function that turns an id-to-FileEntry map entry into a CalendarMetaInfo for
 * FileCalendarSource.getCalendars. Reading the events forces that entry's lazy name set.
 */
package app.calendar;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Map;

final class EntryMapper extends Lambda implements kotlin.jvm.functions.Function1 {
    public static final EntryMapper instance = new EntryMapper();

    EntryMapper() {
        super(1);
    }

    public final CalendarMetaInfo invoke(Map.Entry<String, FileCalendarSource.FileEntry> entry) {
        Intrinsics.checkNotNullParameter(entry, "it");
        return new CalendarMetaInfo(entry.getKey(), entry.getValue().getDisplayName(), entry.getValue().getEvents());
    }

    @Override
    public Object invoke(Object o) {
        return invoke((Map.Entry) o);
    }
}
