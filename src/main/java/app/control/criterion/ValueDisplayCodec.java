package app.control.criterion;

import app.rule.ConfigException;
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;
import java.util.Objects;

/**
 * A {@link CriterionSerializer} for {@link ValueDisplayValueCriterion}.<br/><br/>The following
 * JSON example displays an example that matches if <b>slider2</b> is at a value <i>higher</i> than
 * 10.0: <pre> { "type":"VALUE_DISPLAY_VALUE", "control": "slider2", "subtype": "COMPARISON_OPERATOR",
 * "operator": "GREATER_THAN", "value": 10.0 } </pre> The following example matches, if <b>slider1</b> is at the
 * slider mapping value <i>15</i>: <pre> { "type":"VALUE_DISPLAY_VALUE", "control": "slider1",
 * "subtype": "MAPPING_INDEX", "mappingIndexes": [15] } </pre>
 *
 * @see #parseObject(org.json.JSONObject)
 * @see #writeFields(ValueDisplayValueCriterion, org.json.JSONObject)
 */
public final class ValueDisplayCodec extends ControlCodec<ValueDisplayValueCriterion> {
    public static final Companion Companion = new Companion();

    private static final ValueDisplayCodec INSTANCE = new ValueDisplayCodec();

    private ValueDisplayCodec() {
        super(CriterionType.VALUE_DISPLAY_VALUE);
    }

    /**
     * Single shared instance. It keeps no per-call state.
     */
    public static ValueDisplayCodec getInstance() {
        return INSTANCE;
    }

    // region Serialize

    /**
     * Parses the JSON data of a criterion with comparison operator.
     *
     * @param obj            the JSON object from which the data is parsed
     * @param controlId      the id of the control that the criterion refers to
     * @param context        the context read for the criterion
     * @param retriggerable  whether the criterion is retriggerable
     * @return the {@link ValueDisplayValueCriterion} matching the JSON data
     * @throws ConfigException if the operator or the value cannot be read
     */
    private ValueDisplayValueCriterion parseOperatorCriterion(org.json.JSONObject obj,
                                                              String controlId, String context, boolean retriggerable) throws ConfigException {
        ComparisonOperator operator = getEnum(obj, "operator",
                ComparisonOperator.class);
        // Parsing stops at the first failing read, with the operator read before the value.
        double threshold = getDouble(obj, "value");
        return new ValueDisplayValueCriterion(controlId, context, retriggerable, operator, threshold);
    }

    /**
     * Parses the JSON data of a criterion with mapping index.
     *
     * @param obj            the JSON object from which the data is parsed
     * @param controlId      the id of the control that the criterion refers to
     * @param context        the context read for the criterion
     * @param retriggerable  whether the criterion is retriggerable
     * @return the {@link ValueDisplayValueCriterion} matching the JSON data
     */
    private ValueDisplayValueCriterion parseMappingCriterion(org.json.JSONObject obj,
                                                             String controlId, String context, boolean retriggerable) {
        // only the first value of the array is used
        int mappingIndex = obj.getJSONArray("mappingIndexes").getInt(0);
        // Any further indexes in the array are ignored, so a round trip keeps only the first one.
        return new ValueDisplayValueCriterion(controlId, context, retriggerable, mappingIndex);
    }

    @Override
    protected ValueDisplayValueCriterion parseObject(org.json.JSONObject obj) throws ConfigException {
        // parse common data
        String controlId = getControlId(obj, "control", ValueDisplayConfig.class);
        String context = readContext(obj);
        // A missing subtype falls back to COMPARISON_OPERATOR, so older data without this key
        // parses as a comparison.
        ValueDisplayValueCriterion.ValueDisplayMode mode = getEnumOrDefault(obj,
                "subtype",
                ValueDisplayValueCriterion.ValueDisplayMode.class, ValueDisplayValueCriterion.ValueDisplayMode.COMPARISON_OPERATOR);
        // A missing retriggerable flag counts as false.
        boolean retriggerable = getBooleanOrDefault(obj, "retriggerable", false);
        // parse data depending on the requested mode
        switch (mode) {
            case COMPARISON_OPERATOR:
                return parseOperatorCriterion(obj, controlId, context, retriggerable);

            case MAPPING_INDEX:
                return parseMappingCriterion(obj, controlId, context, retriggerable);

            default:
                // Reached only by a mode that has no case above.
                throw new IllegalStateException();
        }
    }

    @Override
    protected void writeFields(ValueDisplayValueCriterion data, org.json.JSONObject obj) {
        // write control and mode
        super.writeControlAndContext(data, obj);
        // The subtype is always written, even for the default mode.
        putEnum(obj, "subtype", data.getMode());
        ValueDisplayValueCriterion.ValueDisplayMode mode = data.getMode();
        // write data depending on the mode
        switch (mode) {
            case COMPARISON_OPERATOR:
                // In comparison mode the operator must be set. A null operator throws
                // NullPointerException here, before any mode data is written.
                putEnum(obj, "operator", Objects.requireNonNull(data.getOperator()));
                putDouble(obj, "value", data.getThreshold());
                break;

            case MAPPING_INDEX:
                // Written as an array so that parseMappingCriterion can read it back at index 0.
                org.json.JSONArray mappingIndexes = new org.json.JSONArray();
                mappingIndexes.put(data.getMappingIndex());
                // the mapping index is written as a single-element array
                obj.put("mappingIndexes", mappingIndexes);
                break;

            default:
                // Modes without a case write only the control, subtype and retriggerable fields.
                break;
        }

        // write retriggerable flag
        putBoolean(obj, "retriggerable", data.getRetriggerable());
    }

    // endregion

    /**
     * Companion object of {@link ValueDisplayCodec}.
     */
    public static final class Companion {
        private Companion() {
        }

        public ValueDisplayCodec getInstance() {
            return ValueDisplayCodec.getInstance();
        }
    }
}
