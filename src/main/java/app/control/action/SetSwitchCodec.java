/*
 * Singleton codec between JSON objects and SetSwitchAction. The "control" id may refer to any of
 * three switch-like config classes, and the boolean "value" becomes the target state. Writing
 * emits the shared control fields followed by that value.
 */
package app.control.action;

import com.dalrovia.droidcontrol.config.control.SliderSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SnapperSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SwitchConfig;

import app.rule.ConfigException;
import javax.annotation.Nonnull;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SetSwitchCodec extends ControlActionSerializer<SetSwitchAction> {

    @Nonnull
    public static final SetSwitchCodec getInstance() {
        return INSTANCE;
    }

    public static final Companion Companion = new Companion(null);

    private static final SetSwitchCodec INSTANCE = new SetSwitchCodec();

    private SetSwitchCodec() {
        super(ActionType.SET_SWITCH);
    }

    @Nonnull
    @Override
    protected SetSwitchAction parseObject(@Nonnull final org.json.JSONObject obj) throws ConfigException {
        // Plain, slider and snapper switch configs are all listed, so one action type can target
        // any of them. execute writes the same switch variable in each case.
        final String control = getControlIdOf(obj, "control", SwitchConfig.class,
                SliderSwitchConfig.class, SnapperSwitchConfig.class);
        final String context = readContext(obj);
        final boolean value = getBoolean(obj, "value");

        return new SetSwitchAction(control, context, value);
    }

    @Override
    protected void writeFields(@Nonnull final SetSwitchAction data, @Nonnull final org.json.JSONObject obj) {
        super.serializeControl(data, obj);
        // Written under "value", the key parseObject reads, so a written action parses back to the
        // same target state.
        putBoolean(obj, "value", data.getSwitchValue());
    }

    public static final class Companion {
        private Companion() {
        }

        @Nonnull
        public final SetSwitchCodec getInstance() {
            return SetSwitchCodec.getInstance();
        }

        public Companion(final DefaultConstructorMarker marker) {
            this();
        }
    }

}
