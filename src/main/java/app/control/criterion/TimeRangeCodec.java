package app.control.criterion;

import app.rule.ConfigException;

/**
 * A {@link CriterionSerializer} for {@link TimeRangeCriterion}.<br/><br/> The start time is stored under the key
 * {@code "from"} and the end time under the key {@code "to"}.
 */
public final class TimeRangeCodec extends CriterionSerializer<TimeRangeCriterion> {
    /**
     * Delegates to the single shared instance. It does not create another codec.
     */
    public static final Companion Companion = new Companion();

    private static final TimeRangeCodec INSTANCE = new TimeRangeCodec();

    private TimeRangeCodec() {
        super(CriterionType.TIME_RANGE);
    }

    public static TimeRangeCodec getInstance() {
        return INSTANCE;
    }

    // region Serialization

    @Override
    protected TimeRangeCriterion parseObject(org.json.JSONObject obj) throws ConfigException {
        // Index 0 holds the hour and index 1 the minute.
        int[] startTime = getTime(obj, "from");
        int[] endTime = getTime(obj, "to");
        // Out-of-range hours or minutes reach the constructor, which throws
        // IllegalArgumentException rather than ConfigException.
        return new TimeRangeCriterion(startTime[0], startTime[1], endTime[0], endTime[1]);
    }

    @Override
    protected void writeFields(TimeRangeCriterion data, org.json.JSONObject obj) {
        // Writes the same keys that parseObject reads, so a round trip gives an equal range.
        putTime(obj, "from", data.getStartHour(), data.getStartMinute());
        putTime(obj, "to", data.getEndHour(), data.getEndMinute());
    }

    // endregion

    /**
     * Companion object of {@link TimeRangeCodec}.
     */
    public static final class Companion {
        private Companion() {
        }

        public TimeRangeCodec getInstance() {
            return TimeRangeCodec.getInstance();
        }
    }
}
