package app.control.criterion;

import app.rule.RuleContext;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A criterion for time-based filtering.<br/><br/>
 * This criterion matches the current time of day (i.e. hour and minute). The time range is given as
 * start time and end time. The start time is inclusive and the end time is exclusive. Possible values for hour
 * range from 0 to 23 for the 24 hour clock style and values for minute range from 0 to 59.
 */
public final class TimeRangeCriterion extends Criterion {
    /**
     * The hour of the start of the time range, inclusive.
     */
    private final int startHour;
    /**
     * The minute of the start of the time range, inclusive.
     */
    private final int startMinute;
    /**
     * The hour of the end of the time range, exclusive.
     */
    private final int endHour;
    /**
     * The minute of the end of the time range, exclusive.
     */
    private final int endMinute;

    /**
     * Constructs a new {@link TimeRangeCriterion} with the given start time and end time.
     *
     * @param startHour   the hour of the start of the time range, inclusive as a 24 hour clock value
     * @param startMinute the minute of the start of the time range, inclusive
     * @param endHour     the hour of the end of the time range, exclusive as a 24 hour clock value
     * @param endMinute   the minute of the end of the time range, exclusive
     * @throws IllegalArgumentException if either {@code startHour} or {@code endHour} is not an integer value in the range 0 to 23,
     *                                  or {@code startMinute} or {@code endMinute} is not an integer value in the range 0 to 59
     */
    public TimeRangeCriterion(int startHour, int startMinute, int endHour, int endMinute) {
        // The limits allow 00:00 up to 23:59. An end of 24:00 cannot be expressed, so a range that
        // runs to midnight needs an end of 00:00 and is handled by the wrap-around branch.
        super(CriterionType.TIME_RANGE);

        // check validity of the values
        if (startHour < 0 || 23 < startHour ||
                startMinute < 0 || 59 < startMinute ||
                endHour < 0 || 23 < endHour ||
                endMinute < 0 || 59 < endMinute)
            throw new IllegalArgumentException("Failed requirement.");

        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
    }

    /**
     * Converts a time of day to minutes since midnight.
     */
    private static int toMinutes(int hour, int minute) {
        // For example, 20:30 gives 1230. The result ranges from 0 to 1439.
        return hour * 60 + minute;
    }

    /**
     * Tests whether this criterion matches.<br/><br/>The time is extracted from the context's calendar object.
     *
     * @param context the context which contains a calendar set to the time to test this criterion against
     * @return {@code true} if this criterion matches
     * @throws NullPointerException if {@code context} is {@code null}
     */
    @Override
    public boolean matches(RuleContext context) {
        // extract time
        GregorianCalendar calendar = context.getCalendar();
        int hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
        int minute = calendar.get(GregorianCalendar.MINUTE);

        // convert to minutes of day
        int now = toMinutes(hour, minute);
        // Start and end are computed on every call rather than stored. Both are fixed by the
        // constructor, so each call gets the same values.
        int start = toMinutes(startHour, startMinute);
        // If end equals start, the wrap-around branch below matches every minute of the day.
        int end = toMinutes(endHour, endMinute);

        // is the start time before the end time?
        if (start < end) {
            // the range is a continuous 'inside' range
            return start <= now && end > now;
        } else {
            // the range is a 'wrap-around' range
            return now >= start || now < end;
        }
    }

    @Override
    public TimeRangeCriterion copy() {
        return new TimeRangeCriterion(this);
    }

    public int getStartHour() {
        return startHour;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public int getEndMinute() {
        return endMinute;
    }

    /**
     * Determines whether the start time of this criterion is not earlier than its end time, i.e. the range wraps
     * around midnight, such as [20:00-07:00).
     *
     * @return {@code true} if and only if the start time is not earlier on day progress than the end time
     */
    public boolean isEmptyRange() {
        // The result is true when start equals end. The same condition sends matches() into its
        // wrap-around branch, where equal times match the whole day.
        return toMinutes(startHour, startMinute) >= toMinutes(endHour, endMinute);
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "Time{[%02d:%02d-%02d:%02d)}", startHour, startMinute, endHour, endMinute);
    }

    /**
     * All fields are primitives, so the copy is fully independent. No validation is needed because
     * the source instance was already checked.
     */
    private TimeRangeCriterion(TimeRangeCriterion other) {
        super(other);
        this.startHour = other.startHour;
        this.startMinute = other.startMinute;
        this.endHour = other.endHour;
        this.endMinute = other.endMinute;
    }
}
