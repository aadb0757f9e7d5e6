package app.control.criterion;

import app.rule.ConfigException;
import java.util.EnumSet;

/**
 * A {@link CriterionSerializer} for {@link DayOfWeekCriterion}s.<br/><br/>The following JSON
 * example illustrates how a criterion using this serializer looks like: <pre> { "type": "DAY_OF_WEEK",
 * "days": [ "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY" ] } </pre>
 *
 * @see #parseObject(org.json.JSONObject)
 * @see #writeFields(DayOfWeekCriterion, org.json.JSONObject)
 */
public final class DayOfWeekCodec extends CriterionSerializer<DayOfWeekCriterion> {
    public static final Companion Companion = new Companion();

    private static final DayOfWeekCodec INSTANCE = new DayOfWeekCodec();

    private DayOfWeekCodec() {
        super(CriterionType.DAY_OF_WEEK);
    }

    /**
     * Single shared instance. It keeps no per-call state.
     */
    public static DayOfWeekCodec getInstance() {
        return INSTANCE;
    }

    @Override
    protected DayOfWeekCriterion parseObject(org.json.JSONObject obj) throws ConfigException {
        // The days are read into an EnumSet, so duplicate names in the data collapse into one.
        EnumSet<DayOfWeek> days = getEnumSet(obj, "days", DayOfWeek.class);
        // The parsed set is handed over directly and becomes the criterion's own set.
        return new DayOfWeekCriterion(days);
    }

    @Override
    protected void writeFields(DayOfWeekCriterion data, org.json.JSONObject obj) {
        // Writes the same key that parseObject reads, so both must change together.
        putEnumSet(obj, "days", data.getDaysOfWeek());
    }

    /**
     * Companion object of {@link DayOfWeekCodec}.
     */
    public static final class Companion {
        private Companion() {
        }

        public DayOfWeekCodec getInstance() {
            return DayOfWeekCodec.getInstance();
        }
    }
}
