/*
 * Maps sun-elevation criteria to and from JSON, using two key layouts chosen by the "checkRange"
 * flag. With the flag true, the object holds elevationFrom, anteMeridiemFrom, elevationTo and
 * anteMeridiemTo. With it false, only "elevation" and "anteMeridiem" are stored; they feed the
 * criterion's from fields, and the to fields become 0 and false. parseObject and writeFields use
 * matching keys for each layout.
 */
package app.control.criterion;

public final class SunElevationCodec extends CriterionSerializer<SunElevationCriterion>
{
    public static final Companion companion = new Companion();

    private static final SunElevationCodec INSTANCE = new SunElevationCodec();

    private SunElevationCodec()
    {
        super( CriterionType.SUN_ELEVATION );
    }

    @Override
    protected SunElevationCriterion parseObject( org.json.JSONObject obj )
    {
        final boolean checkRange = getBoolean( obj, "checkRange" );
        // Example: {"checkRange":false,"elevation":-6,"anteMeridiem":true} gives from = -6 and
        // true, with to = 0 and false.
        final double elevationFrom = getDouble( obj, checkRange ? "elevationFrom" : "elevation" );
        final boolean anteMeridiemFrom = getBoolean( obj, checkRange ? "anteMeridiemFrom" : "anteMeridiem" );
        final double elevationTo = checkRange ? getDouble( obj, "elevationTo" ) : 0;
        // The && short-circuits, so "anteMeridiemTo" is not read when checkRange is false.
        final boolean anteMeridiemTo = checkRange && getBoolean( obj, "anteMeridiemTo" );

        return new SunElevationCriterion( checkRange, elevationFrom, anteMeridiemFrom, elevationTo, anteMeridiemTo );
    }

    @Override
    protected void writeFields( SunElevationCriterion data, org.json.JSONObject obj )
    {
        final boolean checkRange = data.getCheckRange();
        putBoolean( obj, "checkRange", checkRange );
        if ( checkRange )
        {
            putDouble( obj, "elevationFrom", data.getElevationFrom() );
            putBoolean( obj, "anteMeridiemFrom", data.getAnteMeridiemFrom() );
            putDouble( obj, "elevationTo", data.getElevationTo() );
            putBoolean( obj, "anteMeridiemTo", data.getAnteMeridiemTo() );
        }
        else
        {
            // Single-threshold mode writes only the from values, under the short keys; the to
            // values are not written.
            putDouble( obj, "elevation", data.getElevationFrom() );
            putBoolean( obj, "anteMeridiem", data.getAnteMeridiemFrom() );
        }
    }

    public final static class Companion
    {
        private Companion() { }

        public SunElevationCodec getInstance()
        {
            return SunElevationCodec.getInstance();
        }
    }

    public static SunElevationCodec getInstance()
    {
        return INSTANCE;
    }
}
