/*
 * Maps fixed-time criteria to and from JSON under the single key "at", which getTime and putTime
 * handle as an hour and minute pair. parseObject may throw ConfigException. The TimeCriterion
 * constructor then checks that both values are in range.
 */
package app.control.criterion;

import app.rule.ConfigException;

public final class TimeCodec extends CriterionSerializer<TimeCriterion>
{
    public static final Companion companion = new Companion();

    private static final TimeCodec INSTANCE = new TimeCodec();

    private TimeCodec()
    {
        super( CriterionType.TIME );
    }

    @Override
    protected TimeCriterion parseObject( org.json.JSONObject obj ) throws ConfigException
    {
        final int[] time = getTime( obj, "at" );
        // Index 0 is the hour and index 1 the minute, matching the argument order of putTime.
        return new TimeCriterion( time[0], time[1] );
    }

    @Override
    protected void writeFields( TimeCriterion data, org.json.JSONObject obj )
    {
        putTime( obj, "at", data.getHour(), data.getMinute() );
    }

    public final static class Companion
    {
        private Companion() { }

        public TimeCodec getInstance()
        {
            return TimeCodec.getInstance();
        }
    }

    public static TimeCodec getInstance()
    {
        return INSTANCE;
    }
}
