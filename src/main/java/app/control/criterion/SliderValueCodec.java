/*
 * Singleton codec for SliderValueCriterion. Parsing reads a slider control id, a comparison
 * operator, a numeric threshold and the context. Writing emits control and context through the
 * shared helper, then the operator and the threshold.
 */
package app.control.criterion;

import com.dalrovia.droidcontrol.config.control.SliderConfig;

import app.rule.ConfigException;
import javax.annotation.Nonnull;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SliderValueCodec extends ControlCodec<SliderValueCriterion> {

    @Nonnull
    public static final SliderValueCodec getInstance() {
        return INSTANCE;
    }

    public static final Companion Companion = new Companion(null);

    private static final SliderValueCodec INSTANCE = new SliderValueCodec();

    private SliderValueCodec() {
        super(CriterionType.SLIDER_VALUE);
    }

    @Nonnull
    @Override
    protected SliderValueCriterion parseObject(@Nonnull final org.json.JSONObject obj) throws ConfigException {
        // SliderConfig is passed as the expected control class for the "control" id.
        final String control = getControlId(obj, "control", SliderConfig.class);
        // The operator goes through the enum helpers on both sides, so the same constant
        // round-trips.
        final ComparisonOperator operator = getEnum(obj, "operator", ComparisonOperator.class);
        final double value = getDouble(obj, "value");
        final String context = readContext(obj);

        return new SliderValueCriterion(control, context, operator, value);
    }

    @Override
    protected void writeFields(@Nonnull final SliderValueCriterion data, @Nonnull final org.json.JSONObject obj) {
        super.writeControlAndContext(data, obj);
        putEnum(obj, "operator", data.getOperator());
        // The threshold is written under "value", the key parseObject reads it from, so the
        // written and parsed numbers match.
        putDouble(obj, "value", data.getThreshold());
    }

    public static final class Companion {
        private Companion() {
        }

        @Nonnull
        public final SliderValueCodec getInstance() {
            return SliderValueCodec.getInstance();
        }

        public Companion(final DefaultConstructorMarker marker) {
            this();
        }
    }

}
