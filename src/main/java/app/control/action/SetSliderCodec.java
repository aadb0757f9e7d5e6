/*
 * Singleton codec between JSON objects and SetSliderAction. Parsing reads the "control" id with
 * SliderConfig given as the expected control class, then the context and the numeric "value".
 * Writing lets the shared control serializer emit the control fields, then adds the value under
 * the same key.
 */
package app.control.action;

import com.dalrovia.droidcontrol.config.control.SliderConfig;

import app.rule.ConfigException;
import javax.annotation.Nonnull;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SetSliderCodec extends ControlActionSerializer<SetSliderAction> {

    @Nonnull
    public static final SetSliderCodec getInstance() {
        return INSTANCE;
    }

    /**
     * Companion wrapper that returns the same singleton. It is created before INSTANCE, which
     * works because its getter reads INSTANCE only when called.
     */
    public static final Companion Companion = new Companion(null);

    private static final SetSliderCodec INSTANCE = new SetSliderCodec();

    private SetSliderCodec() {
        super(ActionType.SET_SLIDER);
    }

    @Nonnull
    @Override
    protected SetSliderAction parseObject(@Nonnull final org.json.JSONObject obj) throws ConfigException {
        final String slider = getControlId(obj, "control", SliderConfig.class);
        final String context = readContext(obj);
        final double value = getDouble(obj, "value");

        return new SetSliderAction(slider, context, value);
    }

    @Override
    protected void writeFields(@Nonnull final SetSliderAction data, @Nonnull final org.json.JSONObject obj) {
        super.serializeControl(data, obj);
        putDouble(obj, "value", data.getValue());
    }

    public static final class Companion {
        private Companion() {
        }

        @Nonnull
        public final SetSliderCodec getInstance() {
            return SetSliderCodec.getInstance();
        }

        public Companion(final DefaultConstructorMarker marker) {
            this();
        }
    }

}
