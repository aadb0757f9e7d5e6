package app.control.criterion;

import app.rule.RuleContext;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

/**
 * A {@link Criterion} that matches a range of days within the year, except for a set of exception days.<br/><br/>
 * If the start of the range is not before its end, the range wraps around the end of the year.
 *
 * @see #matches(RuleContext)
 */
public final class DateRangeCriterion extends Criterion {
    /**
     * The first day of the month that is within the date range, inclusive.
     */
    private final DayOfMonth fromInclusive;
    /**
     * The first day of the month that is not within the date range.
     */
    private final DayOfMonth toExclusive;
    /**
     * A list of days in month that are never within the date range.
     */
    private final List<DayOfMonth> exceptionDays;

    /**
     * The exception days are copied into a new list, so later changes to the caller's set do not
     * affect this criterion.
     */
    public DateRangeCriterion(DayOfMonth fromInclusive, DayOfMonth toExclusive,
                              Set<DayOfMonth> exceptionDays) {
        super(CriterionType.DATE_RANGE);
        this.fromInclusive = fromInclusive;
        this.toExclusive = toExclusive;
        this.exceptionDays = new ArrayList<>(exceptionDays);
    }

    private boolean containsExceptionDay(DayOfMonth day) {
        // Matches by sort key, so any instance with the same day and month counts as an exception.
        return exceptionDays.stream().anyMatch(item -> item.compareTo(day) == 0);
    }

    private boolean isInRange(DayOfMonth day) {
        // is this range a smooth range, or something that wraps around?
        if (fromInclusive.compareTo(toExclusive) < 0) {
            // Plain range: for example, from March 1 to April 1 matches every day of March and no
            // day of April.
            return day.compareTo(fromInclusive) >= 0 && day.compareTo(toExclusive) < 0;
        } else {
            // Wrap-around range: from December 1 to February 1 matches December and January. If
            // from equals to, every day of the year matches.
            return day.compareTo(fromInclusive) >= 0 || day.compareTo(toExclusive) < 0;
        }
    }

    /**
     * Tests whether this criterion matches.<br/><br/>The day-of-month and month is being picked up from the calendar time of the
     * context.
     *
     * @param context the context which contains a calendar set to the time to test this criterion against; must not be {@code null}
     * @return {@code true} if this criterion matches
     * @throws NullPointerException if {@code context} is {@code null}
     */
    @Override
    public boolean matches(RuleContext context) {
        GregorianCalendar calendar = context.getCalendar();
        int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
        int month = calendar.get(GregorianCalendar.MONTH);
        DayOfMonth dayOfMonth = new DayOfMonth(day, month);
        // An exception day never matches, even when it lies inside the range.
        return isInRange(dayOfMonth) && !containsExceptionDay(dayOfMonth);
    }

    /**
     * Creates a copy of this criterion. The copy shares the list of exception days with this criterion.
     *
     * @return the newly created copy of this criterion
     */
    @Override
    public DateRangeCriterion copy() {
        return new DateRangeCriterion(this);
    }

    public List<DayOfMonth> getExceptionDays() {
        kotlin.collections.CollectionsKt.sort(exceptionDays);
        // Returns the internal list itself. Copies made by copy() share this list, so a change
        // made through here shows in all of them.
        return exceptionDays;
    }

    public DayOfMonth getFromInclusive() {
        return fromInclusive;
    }

    public DayOfMonth getToExclusive() {
        return toExclusive;
    }

    @Override
    public String toString() {
        return "DateRangeCriterion{fromInclusive=" + fromInclusive + ", toExclusive=" + toExclusive + ", exceptionDays=" + exceptionDays + "}";
    }

    private DateRangeCriterion(DateRangeCriterion other) {
        super(other);
        this.fromInclusive = other.fromInclusive;
        this.toExclusive = other.toExclusive;
        // The list is shared, not copied, as stated on copy().
        this.exceptionDays = other.exceptionDays;
    }
}
