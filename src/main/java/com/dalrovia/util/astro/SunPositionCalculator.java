package com.dalrovia.util.astro;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Calculates the position of the sun (azimuth, elevation) and the solar noon
 * for a {@link Location2} and a point in time.
 * <p/>
 * Usage example:
 * 
 * <pre>
 * SunPositionCalculator calculator = new SunPositionCalculator();
 * calculator.setTime(System.currentTimeMillis());
 * calculator.setLocation(new Location2(latitude, longitude));
 * double elevation = calculator.getElevation();
 * </pre>
 * <p/>
 * If not explicitly set the date defaults to {@link System#currentTimeMillis()}
 * and the location defaults to {@link Location2#ORIGIN}.
 */
public final class SunPositionCalculator
{
    /**
     * Calendar fields are read in UTC, which the Julian day and sidereal time formulas assume.
     */
    private static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");

    /**
     * These fields are all derived in setTime and depend on one another, so they are only ever
     * recomputed together.
     */
    private GregorianCalendar calendar;
    private int julianDay;
    private double julianDate;
    private double julianCenturies;
    private double eclipticLongitude;
    private double rightAscension;
    private double declination;
    private double siderealTime;

    private Location2 location = Location2.ORIGIN;

    /**
     * Creates a new calculator with the time is set to
     * {@link System#currentTimeMillis()}.
     */
    public SunPositionCalculator()
    {
        setTime(System.currentTimeMillis());
    }

    /**
     * Computes the number of whole days passed since the Julian Day Zero and
     * stores it in {@link #julianDay}.
     */
    private void computeJulianDay()
    {
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH) + 1; // From January = 0.
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        // a is 1 for January and February, else 0, so the year counts from March. Example:
        // 2000-01-01 gives a=1, y=6799, m=10, and jd ends at 2451545.
        final int a = (14 - month) / 12;
        final int y = year + 4800 - a;
        final int m = month + 12 * a - 3;
        int jd = day + (153 * m + 2) / 5 + 365 * y;
        jd += y / 4;
        jd += -y / 100;
        jd += y / 400;
        jd += -32045;

        this.julianDay = jd;
    }

    /**
     * Computes the number of days passed since the Julian Day Zero, including
     * the time of day, and stores it in {@link #julianDate}.
     */
    private void computeJulianDate()
    {
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minutes = calendar.get(Calendar.MINUTE);
        final int seconds = calendar.get(Calendar.SECOND);

        // Subtracting 12 hours is needed because julianDay counts from noon. Milliseconds are
        // dropped. Example: 2000-01-01 00:00 UTC gives 2451544.5.
        final double julianDate = julianDay + ((double)(hour - 12)) / 24 + ((double)minutes) / 1440
                + ((double)seconds) / 86400;

        this.julianDate = julianDate;
    }

    /**
     * Computes the number of Julian centuries passed since 1 Jan 2000 12:00,
     * i.e. the days since then divided by 36525.
     */
    private void computeJulianCenturies()
    {
        // 2451545 is the value computed for 2000-01-01 12:00 UTC, so that instant gives 0.
        this.julianCenturies = (julianDate - 2451545) / 36525;
    }

    /**
     * Computes the Sun's ecliptic longitude, in degrees, from the mean
     * anomaly and the mean longitude of the Sun.
     */
    private void computeEclipticLongitude()
    {
        // Polynomials in julianCenturies, in degrees and not normalized. The sine helpers accept
        // any magnitude.
        double meanAnomalyOfTheSun = 357.52910 + 35999.05030 * julianCenturies - 0.0001559 * julianCenturies
                * julianCenturies - 0.00000048 * julianCenturies * julianCenturies * julianCenturies;

        double geomMeanLongSun = 280.46645 + 36000.76983 * julianCenturies + 0.0003032 * julianCenturies
                * julianCenturies;

        final double firstFactor = (1.914600 - 0.004817 * julianCenturies - 0.000014 * julianCenturies
                * julianCenturies);

        final double secondFactor = (0.019993 - 0.000101 * julianCenturies);

        // The sine terms are added to the mean longitude before the result is normalized to 0-360.
        eclipticLongitude = normalizeDegrees(
                geomMeanLongSun + (
                        firstFactor * sinDegrees(meanAnomalyOfTheSun) +
                        secondFactor * sinDegrees(2 * meanAnomalyOfTheSun) +
                        0.000290 * sinDegrees(3 * meanAnomalyOfTheSun))
        );
    }

    /**
     * Computes the right ascension and declination of the Sun, from the ecliptic.
     */
    private void computeRightAscensionAndDeclination()
    {
        // degrees
        double obliqueAngle = 23.433333333333334 + (21.448 - 46.8150 * julianCenturies + 0.00059 * julianCenturies
                * julianCenturies - 0.001813 * julianCenturies * julianCenturies * julianCenturies) / 3600;

        // atan2 keeps the right ascension in the quadrant of the ecliptic longitude. The result is
        // in -180..180 and is normalized only inside getHourAngle.
        this.rightAscension = atan2Degrees(
                sinDegrees(eclipticLongitude) * cosDegrees(obliqueAngle),
                cosDegrees(eclipticLongitude)
        );

        // asin limits the declination to -90..90, so tanDegrees(declination) in getAzimuth stays
        // finite.
        this.declination = asinDegrees(sinDegrees(obliqueAngle) * sinDegrees(eclipticLongitude));
    }

    /**
     * Computes the sidereal time in Greenwich for this date.
     */
    private void computeSiderealTime()
    {
        // degrees
        double siderealTime = 280.46061837 + 360.98564736629 * (julianDate - 2451545) + 0.000387933 * julianCenturies
                * julianCenturies - (julianCenturies * julianCenturies * julianCenturies) / 38710000;

        this.siderealTime = normalizeDegrees(siderealTime);
    }

    /**
     * Computes the sun's azimuth, in degrees.
     */
    public double getAzimuth()
    {
        final double hourAngle = getHourAngle();

        // Azimuth
        final double az = atan2Degrees(-sinDegrees(hourAngle),
                cosDegrees(location.getLatitude()) * tanDegrees(declination) - sinDegrees(location.getLatitude())
                        * cosDegrees(hourAngle));

        // atan2 returns -180..180, which is shifted here into 0-360.
        return normalizeDegrees(az);
    }

    /**
     * Computes the sun's elevation, in degrees.
     */
    public double getElevation()
    {
        final double hourAngle = getHourAngle();

        // Elevation
        final double el = asinDegrees(
                sinDegrees(location.getLatitude()) * sinDegrees(declination) +
                        cosDegrees(location.getLatitude()) *
                                cosDegrees(declination) * cosDegrees(hourAngle)
        );

        return el;
    }

    /**
     * Computes the hour angle of the sun for the location.
     * 
     * @return The hour angle, which is degrees of longitude west of the meridian
     *         into which the Earth has rotated since noon, in the 0-360 range.
     */
    double getHourAngle()
    {
        // Longitude is added, so east longitudes are positive. Example: a longitude of 90 adds 90
        // to the Greenwich sidereal time.
        return normalizeDegrees(siderealTime + location.getLongitude() - rightAscension);
    }

    /**
     * Get the time at which the Sun is at its highest point in the sky, like the
     * solar noon.
     * 
     * @return The solar noon, in Unix time (milliseconds).
     */
    public long getSolarNoonMillis()
    {
        final long time = calendar.getTimeInMillis();
        final double hourAngle = getHourAngle();

        // 86400000 ms in a day
        if (hourAngle >= 180)
        {
            return time + (long) ((360 - hourAngle) / 360 * 86400000);
        }
        else
        {
            return time - (long) (hourAngle / 360 * 86400000);
        }
    }

    /**
     * Set the time of the sun position calculation to the specified unix time
     * stamp in milliseconds.
     * 
     * @param millis The Unix time, in milliseconds.
     */
    public void setTime(final long millis)
    {
        // A fresh UTC calendar is used, so the caller's calendar and time zone are never kept.
        final GregorianCalendar calendar = new GregorianCalendar(UTC_ZONE);
        calendar.setTimeInMillis(millis);
        this.calendar = calendar;

        // The order is required, because each step reads fields written by the steps before it.
        // The location is not part of these results, so setLocation needs no recomputation.
        computeJulianDay();
        computeJulianDate();
        computeJulianCenturies();

        computeEclipticLongitude();
        computeRightAscensionAndDeclination();
        computeSiderealTime();
    }

    /**
     * Set the time of the sun position calculation from a calendar object.
     * 
     * @param calendar The calendar whose point in time is used.
     */
    public void setCalendar(final GregorianCalendar calendar)
    {
        // Only the instant is taken from the calendar. Its time zone is ignored.
        setTime(calendar.getTime().getTime());
    }

    /**
     * Sets the referenced {@link Location2} from which the sun position is
     * calculated.
     * 
     * @param location The new location.
     * @throws IllegalArgumentException If the specified location was null.
     */
    public void setLocation(final Location2 location)
    {
        // Keeping location non-null lets the getters read it without checks.
        if (location == null)
        {
            throw new IllegalArgumentException("Location must not be null");
        }

        this.location = location;
    }

    // 0.017453292519943295 = Math.PI / 180, converts degrees to radians.

    private double tanDegrees(final double angle)
    {
        return Math.tan(angle * 0.017453292519943295);
    }

    private double sinDegrees(final double angle)
    {
        return Math.sin(angle * 0.017453292519943295);
    }

    private double cosDegrees(final double angle)
    {
        return Math.cos(angle * 0.017453292519943295);
    }

    private double asinDegrees(final double angle)
    {
        // The argument is a sine value, not an angle. Values outside -1..1 give NaN.
        return (180 / Math.PI) * Math.asin(angle);
    }

    private double atan2Degrees(double y, double x)
    {
        return (180 / Math.PI) * Math.atan2(y, x);
    }

    /**
     * Normalize a value to the 0-360 range.
     * 
     * @param angle The angle to normalize, in degrees.
     * @return The input normalized to the 0-360 range.
     */
    private double normalizeDegrees(final double angle)
    {
        return positiveModulo(angle, 360D);
    }

    /**
     * Modulo operator that always returns a positive value.
     * 
     * @param dividend The dividend.
     * @param divisor The divisor.
     */
    private double positiveModulo(final double dividend, final double divisor)
    {
        final double r = dividend % divisor;
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30, which is shifted to 330.
        return r < 0 ? r + divisor : r;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return "SunPositionCalculator{" +
                "location=" + location +
                ", julianDate=" + julianDate +
                ", julianCenturies=" + julianCenturies +
                ", eclipticLongitude=" + eclipticLongitude +
                ", rightAscension=" + rightAscension +
                ", declination=" + declination +
                ", sideralTime=" + siderealTime +
                "}";
    }
}
