package app.control.criterion;

import java.util.Set;

/**
 * A {@link CriterionSerializer} for {@link DateRangeCriterion}s.<br/><br/>
 * The range is stored under the keys {@code "from"} and {@code "to"}, the exception days under the key
 * {@code "exceptions"}.
 */
public final class DateRangeCodec extends CriterionSerializer<DateRangeCriterion> {
    /**
     * Delegates to the single shared instance. It does not create another codec.
     */
    public static final Companion Companion = new Companion();

    private static final DateRangeCodec INSTANCE = new DateRangeCodec();

    private DateRangeCodec() {
        super(CriterionType.DATE_RANGE);
    }

    public static DateRangeCodec getInstance() {
        return INSTANCE;
    }

    @Override
    protected DateRangeCriterion parseObject(org.json.JSONObject obj) {
        // The keys read here must stay in step with the ones written in writeFields, or a saved
        // criterion will not load again.
        DayOfMonth fromInclusive = getMonthDay(obj, "from");
        DayOfMonth toExclusive = getMonthDay(obj, "to");
        // The exceptions are read as a set, so duplicate days in the data collapse into one.
        Set<DayOfMonth> exceptionDays = getMonthDays(obj, "exceptions");
        return new DateRangeCriterion(fromInclusive, toExclusive, exceptionDays);
    }

    @Override
    protected void writeFields(DateRangeCriterion data, org.json.JSONObject obj) {
        putMonthDay(obj, "from", data.getFromInclusive());
        putMonthDay(obj, "to", data.getToExclusive());
        // Writes the shared exception list of the criterion.
        putMonthDays(obj, "exceptions", data.getExceptionDays());
    }

    /**
     * Companion object of {@link DateRangeCodec}.
     */
    public static final class Companion {
        private Companion() {
        }

        public DateRangeCodec getInstance() {
            return DateRangeCodec.getInstance();
        }
    }
}
