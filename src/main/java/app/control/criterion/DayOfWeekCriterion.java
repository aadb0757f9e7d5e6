package app.control.criterion;

import app.rule.RuleContext;
import java.util.EnumSet;
import java.util.GregorianCalendar;

/**
 * A criterion for day-of-week filtering.<br/><br/> The criterion is represented by a set of {@link
 * DayOfWeek} enumeration.
 */
public final class DayOfWeekCriterion extends Criterion {
    /**
     * The set of days of week.
     */
    private final EnumSet<DayOfWeek> daysOfWeek;

    /**
     * The set is stored without copying, so later changes made by the caller show through. copy()
     * instead builds its own set.
     */
    public DayOfWeekCriterion(EnumSet<DayOfWeek> daysOfWeek) {
        super(CriterionType.DAY_OF_WEEK);
        this.daysOfWeek = daysOfWeek;
    }

    @Override
    public boolean matches(RuleContext context) {
        GregorianCalendar calendar = context.getCalendar();
        int currentCalendarDay = calendar.get(GregorianCalendar.DAY_OF_WEEK);
        // The calendar always reports a value from 1 to 7, so this lookup finds a constant.
        DayOfWeek currentDayOfWeek = DayOfWeek.Companion.fromCalendarDay(currentCalendarDay);
        // An empty set never matches.
        return daysOfWeek.contains(currentDayOfWeek);
    }

    @Override
    public DayOfWeekCriterion copy() {
        return new DayOfWeekCriterion(this);
    }

    public EnumSet<DayOfWeek> getDaysOfWeek() {
        return this.daysOfWeek;
    }

    /**
     * Tests whether this criterion contains the day of week whose calendar constant equals the ISO day-of-week
     * number (Monday = 1 ... Sunday = 7) of the context's date.
     *
     * @param context      the context which contains a calendar set to the time to test this criterion against
     * @return {@code true} if this criterion matches
     * @throws NullPointerException if {@code context} is {@code null}
     */
    public boolean matchesIsoDayOfWeek(RuleContext context) {
        // calendar day 1 is Sunday, so subtracting 1 gives the ISO number with Sunday as 0
        int isoDay = context.getCalendar().get(GregorianCalendar.DAY_OF_WEEK) - 1;
        int calendarDay = isoDay != 0 ? isoDay : 7;
        return daysOfWeek.contains(DayOfWeek.Companion.fromCalendarDay(calendarDay));
    }

    @Override
    public String toString() {
        return "DayOfWeek{" + daysOfWeek + '}';
    }

    private DayOfWeekCriterion(DayOfWeekCriterion other) {
        super(other);
        // The copy gets its own set, so changes to the copy's days leave the source unchanged.
        this.daysOfWeek = EnumSet.copyOf(other.daysOfWeek);
    }
}
