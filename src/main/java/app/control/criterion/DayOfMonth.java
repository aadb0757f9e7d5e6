package app.control.criterion;

/**
 * An immutable pair of day and month.
 */
public final class DayOfMonth implements Comparable<DayOfMonth> {
    /**
     * The maximum number of days of each month, indexed by the 0-based month.
     */
    private static final int[] DAYS_IN_MONTH = new int[]{
            // 29 allows February 29th of leap years
            31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
    };

    /**
     * The day.<br/>
     * The day must be greater or equal to {@code 1} and less than or equal the number of days in the associated month.
     */
    private final int day;
    /**
     * The month.<br/>
     * The value must be between 0 and 11.
     */
    private final int month;
    /**
     * A value that allows to order and compare {@link DayOfMonth} instances.
     */
    private final int sortKey;

    /**
     * Creates a new {@link DayOfMonth} object from a day and a month.
     *
     * @param day   the day of the month, starting at 1
     * @param month the month (0-based, January has index 0)
     * @throws IllegalArgumentException if the month is not in the range 0 to 11 or the day is not valid for the month
     */
    public DayOfMonth(int day, int month) {
        this.day = day;
        this.month = month;

        // check validity
        boolean valid = month >= 0 && 11 >= month;
        if (valid) {
            // The table is only indexed after the month has been checked, so it never gets an
            // index outside 0 to 11.
            int daysInMonth = DAYS_IN_MONTH[month];
            valid = 1 <= day && daysInMonth >= day;
        }
        // The fields are already set, but the exception stops the object from ever being returned.
        if (!valid) throw new IllegalArgumentException("Failed requirement.");

        // Days stay below 100, so the key orders by month first and then by day. For example,
        // March 5 (month 2) gives 205.
        sortKey = month * 100 + day;
    }

    @Override
    public int compareTo(DayOfMonth other) {
        // Keys range from 1 to 1131, so the subtraction cannot overflow.
        return this.sortKey - other.sortKey;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (DayOfMonth.class != obj.getClass()) return false;
        DayOfMonth other = (DayOfMonth) obj;
        // Equality uses the same key as compareTo and hashCode, so the three stay consistent.
        return this.sortKey == other.sortKey;
    }

    @Override
    public int hashCode() {
        return sortKey;
    }

    @Override
    public String toString() {
        return "DayOfMonth{" + "day=" + day + ", month=" + month + '}';
    }
}
