/*
 * Maps sunrise and sunset criteria to and from JSON using two keys: the "sunrise" flag, which
 * chooses the event, and "offset", which holds minutes. Parsing and writing use the same keys. The
 * shared instance comes from getInstance or the lowercase companion field.
 */
package app.control.criterion;

public final class SunriseSunsetCodec extends CriterionSerializer<SunriseSunsetCriterion>
{
    public static final Companion companion = new Companion();

    private static final SunriseSunsetCodec INSTANCE = new SunriseSunsetCodec();

    private SunriseSunsetCodec()
    {
        super( CriterionType.SUNRISE_SUNSET );
    }

    @Override
    protected SunriseSunsetCriterion parseObject( org.json.JSONObject obj )
    {
        final boolean sunrise = getBoolean( obj, "sunrise" );
        // The constructor checks the range and throws for values outside -1439 to 1439.
        final int offsetMinutes = getInt( obj, "offset" );

        return new SunriseSunsetCriterion( sunrise, offsetMinutes );
    }

    @Override
    protected void writeFields( SunriseSunsetCriterion data, org.json.JSONObject obj )
    {
        putBoolean( obj, "sunrise", data.isSunrise() );
        putInt( obj, "offset", data.getOffsetMinutes() );
    }

    public final static class Companion
    {
        private Companion() { }

        public SunriseSunsetCodec getInstance()
        {
            return SunriseSunsetCodec.getInstance();
        }
    }

    public static SunriseSunsetCodec getInstance()
    {
        return INSTANCE;
    }
}
