/*
 * Converts calendar criteria to and from JSON through the shared serializer base. parseObject
 * reads the "id" string and the "events" string set, and writeFields writes the same two keys
 * back. Only one instance exists, reached through getInstance or the lowercase companion field.
 */
package app.control.criterion;

import java.util.Objects;
import java.util.Set;

public final class CalendarCodec extends CriterionSerializer<CalendarCriterion>
{
    public static final Companion companion = new Companion();

    private static final CalendarCodec INSTANCE = new CalendarCodec();

    private CalendarCodec()
    {
        super( CriterionType.CALENDAR );
    }

    @Override
    protected CalendarCriterion parseObject( org.json.JSONObject obj )
    {
        final String calendarId = getString( obj, "id" );
        final Set<String> events = getStringSet( obj, "events" );
        // Both checks run after both reads, so a null id or a null event set stops construction
        // with NullPointerException before any criterion is built.
        Objects.requireNonNull( calendarId );
        Objects.requireNonNull( events );

        return new CalendarCriterion( calendarId, events );
    }

    @Override
    protected void writeFields( CalendarCriterion data, org.json.JSONObject obj )
    {
        putString( obj, "id", data.getCalendarId() );
        putStringSet( obj, "events", data.getEvents() );
    }

    public final static class Companion
    {
        private Companion() { }

        public CalendarCodec getInstance()
        {
            return CalendarCodec.getInstance();
        }
    }

    public static CalendarCodec getInstance()
    {
        return INSTANCE;
    }
}
