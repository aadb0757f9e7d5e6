/*
 * Singleton serializer for PushBlindsAction that stores the control fields through
 * ControlActionSerializer plus the blinds event under "event". On read, the control id is looked
 * up with BlindsConfig as the expected config type, and the event is read back as a BlindsEvent
 * constant.
 */
package app.control.action;

import com.dalrovia.droidcontrol.config.control.BlindsConfig;
import app.rule.ConfigException;
import org.json.JSONObject;

public final class PushBlindsSerializer extends ControlActionSerializer<PushBlindsAction> {
    public static final Companion Companion = new Companion();
    private static final PushBlindsSerializer INSTANCE = new PushBlindsSerializer();

    public static final class Companion {
        private Companion() {
        }

        public final PushBlindsSerializer getInstance() {
            return PushBlindsSerializer.getInstance();
        }
    }

    private PushBlindsSerializer() {
        super(ActionType.PUSH_BLINDS);
    }

    public static final PushBlindsSerializer getInstance() {
        return INSTANCE;
    }

    @Override
    protected PushBlindsAction parseObject(JSONObject obj) throws ConfigException {
        return new PushBlindsAction(getControlId(obj, "control", BlindsConfig.class), readContext(obj), getEnum(obj, "event", PushBlindsAction.BlindsEvent.class));
    }

    @Override
    protected void writeFields(PushBlindsAction data, JSONObject obj) {
        // Writes the control id and, when non-empty, the context before the event, using the same
        // keys that parseObject reads.
        super.serializeControl(data, obj);
        putEnum(obj, "event", data.getEvent());
    }
}
