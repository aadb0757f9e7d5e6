/*
 * Maps elapsed-time criteria to and from JSON: "variable" holds a reference to a profile variable
 * and "millis" holds the duration. The TimeElapsedCriterion constructor then requires a TIMESTAMP
 * variable and a non-negative duration. A well-formed object can therefore still be rejected with
 * IllegalArgumentException.
 */
package app.control.criterion;

import app.profile.variable.ProfileVariableReference;

public final class TimeElapsedCodec extends CriterionSerializer<TimeElapsedCriterion>
{
    public static final Companion companion = new Companion();

    private static final TimeElapsedCodec INSTANCE = new TimeElapsedCodec();

    private TimeElapsedCodec()
    {
        super( CriterionType.TIME_ELAPSED );
    }

    @Override
    protected TimeElapsedCriterion parseObject( org.json.JSONObject obj ) throws org.json.JSONException
    {
        final ProfileVariableReference variable = getVariableReference( obj, "variable" );
        // Read as a long so that durations beyond the int range are kept.
        final long millis = getLong( obj, "millis" );

        return new TimeElapsedCriterion( variable, millis );
    }

    @Override
    protected void writeFields( TimeElapsedCriterion data, org.json.JSONObject obj )
    {
        putVariableReference( obj, "variable", data.getSubject() );
        putLong( obj, "millis", data.getDurationMillis() );
    }

    public final static class Companion
    {
        private Companion() { }

        public TimeElapsedCodec getInstance()
        {
            return TimeElapsedCodec.getInstance();
        }
    }

    public static TimeElapsedCodec getInstance()
    {
        return INSTANCE;
    }
}
