package app.control.criterion;

import java.util.GregorianCalendar;
import java.util.NoSuchElementException;

/**
 * The day of week.
 *
 * @see #getCalendarDay()
 */
public enum DayOfWeek {
    MONDAY(GregorianCalendar.MONDAY),
    TUESDAY(GregorianCalendar.TUESDAY),
    WEDNESDAY(GregorianCalendar.WEDNESDAY),
    THURSDAY(GregorianCalendar.THURSDAY),
    FRIDAY(GregorianCalendar.FRIDAY),
    SATURDAY(GregorianCalendar.SATURDAY),
    SUNDAY(GregorianCalendar.SUNDAY);

    /**
     * Holds the lookup from a calendar constant. It is a singleton with a private constructor.
     */
    public static final Companion Companion = new Companion();

    /**
     * Companion object of {@link DayOfWeek}.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Resolves the {@link DayOfWeek} enumeration of a calendar day.
         *
         * @param calendarDay the calendar day constant of {@link GregorianCalendar} to parse
         * @return a {@link DayOfWeek} representing {@code calendarDay}
         * @throws NoSuchElementException if {@code calendarDay} is not a calendar day constant
         */
        public DayOfWeek fromCalendarDay(int calendarDay) {
            // Linear search over the seven constants. Each constant maps to a distinct calendar
            // value, so at most one can match.
            for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
                if (dayOfWeek.getCalendarDay() == calendarDay) return dayOfWeek;
            }
            // Thrown only for values outside the seven day constants of the calendar.
            throw new NoSuchElementException("Array contains no element matching the predicate.");
        }
    }

    /**
     * The calendar day constant of {@link GregorianCalendar} that this DayOfWeek represents.
     */
    private final int calendarDay;

    DayOfWeek(int calendarDay) {
        this.calendarDay = calendarDay;
    }

    /**
     * Gets the calendar day constant of {@link GregorianCalendar} that this DayOfWeek represents.
     *
     * @return the calendar day constant used by the Java {@link GregorianCalendar}
     */
    public int getCalendarDay() {
        return calendarDay;
    }
}
