/*
 * Decides whether the sun's elevation at the rule's time meets a configured condition, using a
 * SunPositionCalculator set to the context's calendar and location. On each call, matches
 * refreshes the stored location and timestamp and builds a fresh calculator. It then either tests
 * a range between two thresholds or detects a crossing of the single from threshold during the
 * last minute. Each threshold carries a flag for the side with azimuth below 180, so the same
 * elevation is told apart on the rising and setting sides. The helper methods read the calculator
 * and timestamp fields, which are only set inside matches.
 */
package app.control.criterion;

import app.rule.RuleContext;
import com.dalrovia.util.astro.Location2;
import com.dalrovia.util.astro.SunPositionCalculator;
import java.util.GregorianCalendar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SunElevationCriterion extends Criterion
{
    private static final Logger LOG = LoggerFactory.getLogger( "SunElevationCriterion" );

    private final boolean checkRange;
    private final double elevationFrom;
    private final boolean anteMeridiemFrom;
    private final double elevationTo;
    private final boolean anteMeridiemTo;

    /**
     * These three fields are set by matches before any helper runs and are overwritten on every
     * call.
     */
    private Location2 location;
    private SunPositionCalculator calculator;
    private GregorianCalendar timestamp;

    public SunElevationCriterion( boolean checkRange, double elevationFrom, boolean anteMeridiemFrom,
            double elevationTo, boolean anteMeridiemTo )
    {
        super( CriterionType.SUN_ELEVATION );
        // The tests are written as negated ranges so that NaN, which fails every comparison, is
        // rejected as well.
        if ( !( elevationFrom >= -90 && elevationFrom <= 90 ) )
            throw new IllegalArgumentException( "elevationFrom: " + elevationFrom );
        if ( !( elevationTo >= -90 && elevationTo <= 90 ) )
            throw new IllegalArgumentException( "elevationTo: " + elevationTo );

        this.checkRange = checkRange;
        this.elevationFrom = elevationFrom;
        this.anteMeridiemFrom = anteMeridiemFrom;
        this.elevationTo = elevationTo;
        this.anteMeridiemTo = anteMeridiemTo;
    }

    /**
     * Used by crossesElevation to move the calculator back 60,000 ms; the timestamp field itself
     * is not changed.
     */
    private long previousMinuteMillis()
    {
        return timestamp.getTimeInMillis() - 60000L;
    }

    // Whether the "to" threshold is reached after the "from" threshold within the same day
    private boolean isWithinWindow()
    {
        // Example: from 10 and to 30, both on the below-180 side, gives true, because the rising
        // sun reaches 30 after 10. From 30 on the other side and to 10 on the below-180 side gives
        // false, so the window wraps and matchesElevationRange uses OR.
        if ( anteMeridiemFrom )
            return !anteMeridiemTo || elevationTo > elevationFrom;
        else
            return !anteMeridiemTo && elevationTo < elevationFrom;
    }

    /**
     * On the azimuth-below-180 side, only a below-180 threshold that the elevation has reached
     * counts as passed. On the other side, a below-180 threshold always counts as passed, and any
     * other threshold counts once the elevation is below it.
     */
    private boolean isSunAboveThreshold( double threshold, boolean anteMeridiem )
    {
        if ( calculator.getAzimuth() < 180 )
        {
            if ( anteMeridiem && calculator.getElevation() >= threshold )
                return true;
        }
        else
        {
            if ( anteMeridiem )
                return true;
            if ( calculator.getElevation() < threshold )
                return true;
        }
        return false;
    }

    /**
     * Mirror of isSunAboveThreshold for the to end. On the below-180 side, any other-side
     * threshold still lies ahead, and a below-180 threshold lies ahead while the elevation is
     * under it. On the other side, only an other-side threshold the elevation is still at or above
     * counts.
     */
    private boolean isSunBelowThreshold( double threshold, boolean anteMeridiem )
    {
        if ( calculator.getAzimuth() < 180 )
        {
            if ( !anteMeridiem )
                return true;
            if ( calculator.getElevation() < threshold )
                return true;
        }
        else if ( !anteMeridiem )
        {
            if ( calculator.getElevation() >= threshold )
                return true;
        }
        return false;
    }

    /**
     * Inside one day both ends must hold; when the window wraps, either end alone is enough.
     */
    private boolean matchesElevationRange()
    {
        if ( isWithinWindow() )
            return isSunAboveThreshold( elevationFrom, anteMeridiemFrom )
                    && isSunBelowThreshold( elevationTo, anteMeridiemTo );
        else
            return isSunAboveThreshold( elevationFrom, anteMeridiemFrom )
                    || isSunBelowThreshold( elevationTo, anteMeridiemTo );
    }

    // Whether the elevation crossed the threshold during the last minute
    private boolean crossesElevation()
    {
        final boolean anteMeridiem = calculator.getAzimuth() < 180;

        // Only the side named by anteMeridiemFrom is checked, so a threshold on the rising side
        // cannot fire on the setting side.
        if ( anteMeridiem != anteMeridiemFrom ) return false;

        final double elevation = calculator.getElevation();
        // The current elevation must be read before this call, because afterwards the calculator
        // reports the earlier instant.
        calculator.setTime( previousMinuteMillis() );
        final double elevation0 = calculator.getElevation();
        if ( anteMeridiem )
        {
            // Example: from = 5 on the rising side, with elevation 5.1 now and 4.9 a minute ago,
            // gives true. A minute later both readings are above 5, so the result is false and the
            // criterion fires only once.
            if ( elevation >= elevationFrom && elevation0 < elevationFrom )
                return true;
        }
        else
        {
            if ( elevation < elevationFrom && elevation0 >= elevationFrom )
                return true;
        }
        return false;
    }

    private void updateLocation( Location2 location )
    {
        // Logs only when the location changes, but always stores the new one.
        if ( this.location == null || !this.location.equals( location ) )
        {
            LOG.trace( "Location: " + location.getLatitude() + ", " + location.getLongitude() );
        }
        this.location = location;
    }

    @Override
    public boolean matches( RuleContext context )
    {
        updateLocation( context.getSettings() );
        timestamp = context.getCalendar();
        calculator = new SunPositionCalculator();
        calculator.setCalendar( timestamp );

        calculator.setLocation( location );

        return checkRange ? matchesElevationRange() : crossesElevation();
    }

    @Override
    public SunElevationCriterion copy()
    {
        return new SunElevationCriterion( this );
    }

    public double getElevationFrom()
    {
        return elevationFrom;
    }

    public double getElevationTo()
    {
        return elevationTo;
    }

    public boolean getAnteMeridiemFrom()
    {
        return anteMeridiemFrom;
    }

    public boolean getAnteMeridiemTo()
    {
        return anteMeridiemTo;
    }

    public boolean getCheckRange()
    {
        return checkRange;
    }

    @Override
    public String toString()
    {
        return "SunElevation{" +
                "checkRange=" + checkRange +
                ", elevationFrom=" + elevationFrom +
                ", anteMeridiemFrom=" + anteMeridiemFrom +
                ", elevationTo=" + elevationTo +
                ", anteMeridiemTo=" + anteMeridiemTo +
                '}';
    }

    private SunElevationCriterion( SunElevationCriterion other )
    {
        super( other );
        this.checkRange = other.checkRange;
        this.elevationFrom = other.elevationFrom;
        this.anteMeridiemFrom = other.anteMeridiemFrom;
        this.elevationTo = other.elevationTo;
        this.anteMeridiemTo = other.anteMeridiemTo;
    }
}
