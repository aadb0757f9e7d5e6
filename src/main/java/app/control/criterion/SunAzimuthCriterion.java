/*
 * Criterion that computes the sun's position for the rule context's time and location and tests it
 * in one of four modes chosen by checkRange and checkElevation. The modes are azimuth within a
 * range, azimuth crossed during the last minute, range plus a minimum elevation, or the combined
 * azimuth-and-elevation condition becoming true during the last minute. Each matches call rebuilds
 * the calculator and uses the solar-noon azimuth to choose between raw 0–360 and signed (-180,
 * 180] comparisons.
 */
package app.control.criterion;

import java.util.GregorianCalendar;

import app.rule.RuleContext;
import com.dalrovia.util.astro.Location2;
import com.dalrovia.util.astro.SunPositionCalculator;
import javax.annotation.Nonnull;
import org.jetbrains.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matches on the sun's azimuth and, optionally, its elevation.
 */
public final class SunAzimuthCriterion extends Criterion {

    private static final Logger LOG = LoggerFactory.getLogger("SunAzimuthCriterion");
    private final boolean checkRange;
    private final double azimuthFrom;
    private final double azimuthTo;
    private final boolean checkElevation;
    private final double elevation;
    /**
     * Per-evaluation state, overwritten by matches on every call and read by the helpers.
     */
    private GregorianCalendar timestamp;
    private SunPositionCalculator calculator;

    private Location2 location;

    public SunAzimuthCriterion(final boolean simple, final double from, final double to,
                               final boolean checkElev, final double elev) {
        super(CriterionType.SUN_AZIMUTH);

        // Written as a negated range test so that NaN, which fails both comparisons, is also
        // rejected.
        if(!(elev >= -90 && elev <= 90))
            throw new IllegalArgumentException("elevation: " + elev);

        checkRange = simple;
        // Both ends are normalized into 0–360, so from -90 becomes 270 and 450 becomes 90.
        azimuthFrom = normalizeAzimuth(from);
        azimuthTo = normalizeAzimuth(to);
        checkElevation = checkElev;
        elevation = elev;
    }

    // Whether the sun's azimuth at solar noon lies between 90 and 270 degrees
    private boolean southHalf;

    private long getPreviousMinuteMillis() {
        // Always one minute before the evaluation time, not before whatever time the calculator
        // was last set to.
        return timestamp.getTimeInMillis() - 60000;
    }

    private boolean isAzimuthInRange() {
        if(southHalf) {
            final double azimuth = calculator.getAzimuth();
            // South half uses a plain 0–360 comparison, with from inclusive and to exclusive. For
            // example, from 100 and to 260 accept 180 but not 260.
            return azimuth >= azimuthFrom && azimuth < azimuthTo;
        } else {
            // Signed azimuths let the range span north: from 30 and to 330 become 30 and -30, and
            // an azimuth of 350 (-10) matches because 30 >= -10 > -30.
            final double azimuth = toSignedAzimuth(calculator.getAzimuth());
            return azimuth <= toSignedAzimuth(azimuthFrom) && azimuth > toSignedAzimuth(azimuthTo);
        }
    }

    private boolean isInRangeAboveElevation() {
        double elev = calculator.getElevation();

        return elev >= elevation && isAzimuthInRange();
    }

    private boolean hasCrossedAzimuth() {
        // A crossing means the azimuth is past azimuthFrom now but was short of it one minute
        // earlier, so this is true only in the minute right after the crossing.
        if(southHalf) {
            final double azimuth = calculator.getAzimuth();

            // must be after
            if(azimuth < azimuthFrom) {
                return false;
            }

            // was it before azimuth-from a minute ago?
            calculator.setTime(getPreviousMinuteMillis());
            return calculator.getAzimuth() < azimuthFrom;
        } else {
            // In the north half the signed azimuth must have fallen to or below the signed
            // azimuthFrom within the last minute. For example, with azimuthFrom 0, moving from 5
            // to -1 counts.
            final double azimuth = toSignedAzimuth(calculator.getAzimuth());

            // must be after
            if(azimuth > toSignedAzimuth(azimuthFrom)) {
                return false;
            }

            // was it before azimuth-from a minute ago?
            calculator.setTime(getPreviousMinuteMillis());
            return toSignedAzimuth(calculator.getAzimuth()) > toSignedAzimuth(azimuthFrom);
        }
    }

    // True if the sun has entered the window during the last minute
    private boolean isSunInWindow() {

        // The current azimuth and elevation must be read before setTime moves the calculator back
        // one minute.
        final double azimuth = calculator.getAzimuth();
        final double elev = calculator.getElevation();
        calculator.setTime(getPreviousMinuteMillis());

        final double previousAzimuth = calculator.getAzimuth();
        final double previousElev = calculator.getElevation();

        if(southHalf) {
            // With azimuthFrom below 180 the condition is azimuth at or past azimuthFrom with
            // elevation at or above the threshold. The method is true only in the minute that
            // condition first holds.
            if(azimuthFrom < 180) {
                final boolean match1a = azimuth >= azimuthFrom;
                final boolean match1b = elev >= elevation;
                final boolean match2a = previousAzimuth >= azimuthFrom;
                final boolean match2b = previousElev >= elevation;

                return (match1a && match1b) && !(match2a && match2b);
            } else {
                // With azimuthFrom at 180 or more the condition is azimuth at or past azimuthFrom,
                // or elevation below the threshold. Again it is true only when that has just
                // become true.
                final boolean match1 = azimuth >= azimuthFrom || elev < elevation;
                final boolean match2 = previousAzimuth >= azimuthFrom || previousElev < elevation;

                return match1 && !match2;
            }
        } else {
            final double azimuth2 = toSignedAzimuth(azimuth);
            final double previousAzimuth2 = toSignedAzimuth(previousAzimuth);
            final double azimuthFrom2 = toSignedAzimuth(azimuthFrom);

            // These are signed counterparts of the two branches above, and each returns true only
            // for a false-to-true change since the previous minute.
            if(azimuthFrom2 > 0) {
                final boolean match1a = azimuth2 < azimuthFrom2 && elev >= elevation;
                final boolean match1b = elev >= elevation;
                final boolean match2a = previousAzimuth2 < azimuthFrom2 && previousElev >= elevation;
                final boolean match2b = previousElev >= elevation;

                return (match1a && match1b) && !(match2a && match2b);

            } else {
                final boolean match1 = azimuth2 < azimuthFrom2 || elev < elevation;
                final boolean match2 = previousAzimuth2 < azimuthFrom2 || previousElev < elevation;

                return match1 && !match2;
            }
        }
    }

    /**
     * The half is decided by the azimuth at solar noon, accepting 90 up to but not including 270,
     * so 180 is south and 0 is not. The calendar is restored afterwards so later checks use the
     * evaluation time.
     */
    private boolean isSouthernSun() {
        // test at noon
        calculator.setTime(calculator.getSolarNoonMillis());

        final double angle = calculator.getAzimuth();

        // Revert to original timestamp
        calculator.setCalendar(timestamp);

        return angle >= 90 && angle < 270;

    }

    private double toSignedAzimuth(double orientation) {
        // Maps 0–360 to (-180, 180]: 270 becomes -90, while 180 stays 180.
        return (orientation <= 180) ? orientation : orientation - 360;
    }

    /**
     * Ensures the location is up-to-date.
     */
    private void updateLocation(final Location2 location) {

        // Log only when the location changed
        if(this.location == null || !this.location.equals(location)) {
            LOG.trace("Location: " + location.getLatitude() + ", " + location.getLongitude());
        }
        this.location = location;
    }

    @Override
    public boolean matches(@Nonnull final RuleContext ruleContext) {

        updateLocation(ruleContext.getSettings());

        timestamp = ruleContext.getCalendar();

        // A fresh calculator per call keeps the helpers' backward setTime calls from carrying into
        // the next evaluation.
        calculator = new SunPositionCalculator();
        calculator.setCalendar(timestamp);
        calculator.setLocation(location);

        // Must run before the mode dispatch, since every mode helper branches on southHalf.
        southHalf = isSouthernSun();

        return checkElevation ?
            (checkRange ? isInRangeAboveElevation() : isSunInWindow()) :
            (checkRange ? isAzimuthInRange() : hasCrossedAzimuth());
    }

    @NotNull
    @Override
    public SunAzimuthCriterion copy() {
        return new SunAzimuthCriterion(this);
    }

    // Properties
    // -----------------------------------------------------------------------------------------------------------------

    public final double getAzimuthFrom() {
        return azimuthFrom;
    }

    public final double getAzimuthTo() {
        return azimuthTo;
    }

    public final double getElevation() {
        return elevation;
    }

    public final boolean isCheckElevation() {
        return checkElevation;
    }

    public final boolean isCheckRange() {
        return checkRange;
    }

    // Other
    // -----------------------------------------------------------------------------------------------------------------

    @NotNull
    @Override
    public String toString() {
        return "SunAzimuth{checkRange=" + checkRange + ", azimuthFrom=" + azimuthFrom + ", azimuthTo=" + azimuthTo +
                ", checkElevation=" + checkElevation + ", elevation=" + elevation + "}";
    }

    // Private
    // -----------------------------------------------------------------------------------------------------------------

    private SunAzimuthCriterion(@NotNull final SunAzimuthCriterion other) {
        super(other);
        checkRange = other.checkRange;
        azimuthFrom = other.azimuthFrom;
        azimuthTo = other.azimuthTo;
        checkElevation = other.checkElevation;
        elevation = other.elevation;

        // private fields are not copied, but they will be set on next evaluation
    }

    private double normalizeAzimuth(double azimuth) {
        // Strip 360
        azimuth %= 360d;
        // negatives need to be converted to positives
        if(azimuth < 0) {
            // Java's % keeps the dividend's sign, so -450 first becomes -90 and then 270.
            azimuth = 360 + azimuth;
        }
        return azimuth;
    }
}
