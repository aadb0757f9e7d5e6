package app.calendar;

import j.a0.d.k_2;
import j.a0.d.l_2;

import java.util.Map;

final class EntryMapper extends l_2 implements j.a0.c.l_2 {
    public static final EntryMapper instance = new EntryMapper();

    EntryMapper() {
        super(1);
    }

    /**
     * The entry key becomes the calendar id, and the value supplies the display name and events.
     */
    public final CalendarMetaInfo invoke(Map.Entry<String, FileCalendarSource.FileEntry> entry) {
        k_2.e(entry, "it");
        return new CalendarMetaInfo(entry.getKey(), entry.getValue().getDisplayName(), entry.getValue().getEvents());
    }

    /**
     * Untyped bridge. An argument that is not a Map.Entry fails with ClassCastException.
     */
    @Override
    public Object invoke(Object o) {
        return invoke((Map.Entry) o);
    }
}
