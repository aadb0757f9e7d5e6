/*
 * Fires in the minute the sun's elevation crosses -0.83333 degrees, upward for sunrise or downward
 * for sunset, shifted by a minute offset. matches moves a copy of the context's time back by the
 * offset. It then uses a SunPositionCalculator at the stored location to compute the elevation
 * there and one minute earlier, and compares both against the threshold.
 */
package app.control.criterion;

import app.rule.RuleContext;
import com.dalrovia.util.astro.Location2;
import com.dalrovia.util.astro.SunPositionCalculator;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SunriseSunsetCriterion extends Criterion
{
    private static final Logger LOG = LoggerFactory.getLogger( "SunriseSunsetCriterion" );

    private final boolean sunrise;
    private final int offsetMinutes;

    private Location2 location;

    public SunriseSunsetCriterion( boolean sunrise, int offsetMinutes )
    {
        super( CriterionType.SUNRISE_SUNSET );
        // Offsets must be shorter than a whole day in either direction, that is from -1439 to
        // 1439.
        if ( !( offsetMinutes > -1440 && offsetMinutes < 1440 ) )
            throw new IllegalArgumentException( "Failed requirement." );

        this.sunrise = sunrise;
        this.offsetMinutes = offsetMinutes;
    }

    private double altitudeOneMinuteEarlier( GregorianCalendar calendar, SunPositionCalculator calc )
    {
        // Changes the caller's calendar in place, so matches reads the current elevation before
        // calling this.
        calendar.add( Calendar.MINUTE, -1 );
        calc.setCalendar( calendar );
        return calc.getElevation();
    }

    private void updateLocation( Location2 location )
    {
        if ( this.location == null || !this.location.equals( location ) )
        {
            LOG.trace( "Location: " + location.getLatitude() + ", " + location.getLongitude() );
        }
        this.location = location;
    }

    @Override
    public boolean matches( RuleContext ctx )
    {
        updateLocation( ctx.getSettings() );
        // A copy is made so that subtracting the offset leaves the context's calendar unchanged.
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime( ctx.getCalendar().getTime() );
        // Because the offset is subtracted, a positive offset fires after the event: offset 30
        // tests whether the crossing happened 30 minutes ago.
        calendar.add( Calendar.MINUTE, -offsetMinutes );
        final SunPositionCalculator calc = new SunPositionCalculator();
        calc.setCalendar( calendar );
        calc.setLocation( location );

        final double altitude = calc.getElevation();
        if ( sunrise )
            return altitudeOneMinuteEarlier( calendar, calc ) < -0.83333 && altitude >= -0.83333;
        return altitudeOneMinuteEarlier( calendar, calc ) > -0.83333 && altitude <= -0.83333;
    }

    @Override
    public SunriseSunsetCriterion copy()
    {
        return new SunriseSunsetCriterion( this );
    }

    public int getOffsetMinutes()
    {
        return offsetMinutes;
    }

    public boolean isSunrise()
    {
        return sunrise;
    }

    @Override
    public String toString()
    {
        return "SunriseSunset{" +
                sunrise + ", " +
                offsetMinutes + '}';
    }

    private SunriseSunsetCriterion( SunriseSunsetCriterion other )
    {
        super( other );
        this.sunrise = other.sunrise;
        this.offsetMinutes = other.offsetMinutes;
    }
}
