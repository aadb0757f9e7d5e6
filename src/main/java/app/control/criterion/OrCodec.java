/*
 * Converts OR criteria to and from JSON, keeping the sub-criteria as a list under the key
 * "criteria". A single shared INSTANCE is reached through getInstance or the Companion;
 * parseObject builds an OrCriterion from the read list, and writeFields writes the criterion's
 * list back.
 */
package app.control.criterion;

import app.rule.ConfigException;
import java.util.List;

/**
 * A {@link CriterionSerializer} that is mapped for the {@link CriterionType#OR} type.
 *
 * @see #parseObject(org.json.JSONObject)
 * @see #writeFields(OrCriterion, org.json.JSONObject)
 */
public final class OrCodec extends CriterionSerializer<OrCriterion> {
    public static final Companion Companion = new Companion();

    private static final OrCodec INSTANCE = new OrCodec();

    private OrCodec() {
        super(CriterionType.OR);
    }

    public static OrCodec getInstance() {
        return INSTANCE;
    }

    @Override
    protected OrCriterion parseObject(org.json.JSONObject obj) throws ConfigException {
        // The key must match the one used in writeFields; renaming only one would stop written
        // criteria from being read back.
        List<Criterion> criteria = deserializeList(obj, "criteria");
        return new OrCriterion(criteria);
    }

    @Override
    protected void writeFields(OrCriterion data, org.json.JSONObject obj) {
        serializeList(obj, "criteria", data.getCriteria());
    }

    /**
     * Companion object of {@link OrCodec}.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Delegates to the static accessor, so both routes return the same INSTANCE.
         */
        public OrCodec getInstance() {
            return OrCodec.getInstance();
        }
    }
}
