package com.dalrovia.util.astro;

/**
 * Location.
 */
public class Location2
{
    /**
     * Default location for SunPositionCalculator, at latitude 0 and longitude 0.
     */
    public static final Location2 ORIGIN = new Location2(0.0, 0.0);

    /**
     * The latitude, in degrees.
     */
    public final double latitude;

    /**
     * The longitude, in degrees.
     */
    public final double longitude;

    /**
     * Creates a new location.
     * 
     * @param latitude The latitude, in degrees.
     * @param longitude The longitude, in degrees.
     */
    public Location2(final double latitude, final double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * @return The latitude, in degrees.
     */
    public double getLatitude()
    {
        return latitude;
    }

    /**
     * @return The longitude, in degrees.
     */
    public double getLongitude()
    {
        return longitude;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        // Exact class match, so a subclass instance never equals a Location2 and equals stays
        // symmetric.
        if (obj == null || obj.getClass() != Location2.class)
        {
            return false;
        }

        final Location2 that = (Location2) obj;
        // Double.compare counts NaN as equal to itself and 0.0 as unequal to -0.0, matching the
        // bit-based hashCode.
        return Double.compare(that.latitude, latitude) == 0 && Double.compare(that.longitude, longitude) == 0;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        long temp;
        temp = Double.doubleToLongBits(latitude);
        // Folds the 64 bits of each double into 32 by XOR-ing the high half onto the low half.
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return "Location{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                "}";
    }
}
