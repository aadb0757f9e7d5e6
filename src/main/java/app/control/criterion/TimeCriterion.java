/*
 * Matches when the context's hour of day and minute equal the configured ones, ignoring the date
 * and the seconds. It is therefore true for one whole minute each day.
 */
package app.control.criterion;

import app.rule.RuleContext;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class TimeCriterion extends Criterion
{
    private final int hour;
    private final int minute;

    public TimeCriterion( int hour, int minute )
    {
        super( CriterionType.TIME );
        // Hours use the 0 to 23 range that HOUR_OF_DAY reports, so 24:00 is rejected.
        if ( !( hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59 ) )
            throw new IllegalArgumentException( "Failed requirement." );
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public boolean matches( RuleContext ctx )
    {
        final GregorianCalendar calendar = ctx.getCalendar();
        return calendar.get( Calendar.HOUR_OF_DAY ) == hour && calendar.get( Calendar.MINUTE ) == minute;
    }

    @Override
    public TimeCriterion copy()
    {
        return new TimeCriterion( this );
    }

    public int getHour()
    {
        return hour;
    }

    public int getMinute()
    {
        return minute;
    }

    private TimeCriterion( TimeCriterion other )
    {
        super( other );
        this.hour = other.hour;
        this.minute = other.minute;
    }

    @Override
    public String toString()
    {
        // Locale.US keeps the digits ASCII; for example, hour 7 and minute 5 give Time{07:05}.
        return String.format( Locale.US, "Time{%02d:%02d}", hour, minute );
    }
}
