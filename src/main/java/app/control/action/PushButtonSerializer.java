/*
 * Singleton serializer for PushButtonAction that stores the control fields plus the press type
 * under "actionType". Reading first resolves the control as a ButtonConfig and falls back to
 * SceneButtonConfig, matching the two paths PushButtonAction.execute can take.
 */
package app.control.action;

import com.dalrovia.droidcontrol.config.control.ButtonConfig;
import com.dalrovia.droidcontrol.config.control.SceneButtonConfig;
import app.rule.ConfigException;
import org.json.JSONObject;

public final class PushButtonSerializer extends ControlActionSerializer<PushButtonAction> {
    public static final Companion Companion = new Companion();
    private static final PushButtonSerializer INSTANCE = new PushButtonSerializer();

    public static final class Companion {
        private Companion() {
        }

        public final PushButtonSerializer getInstance() {
            return PushButtonSerializer.getInstance();
        }
    }

    private PushButtonSerializer() {
        super(ActionType.PUSH_BUTTON);
    }

    public static final PushButtonSerializer getInstance() {
        return INSTANCE;
    }

    @Override
    protected PushButtonAction parseObject(JSONObject obj) throws ConfigException {
        String controlKey = "control";
        try {
            // When "actionType" is absent, the press type defaults to BUTTON_RELEASED. An unknown
            // name makes Enum.valueOf throw IllegalArgumentException, which the ConfigException
            // catch does not handle.
            return new PushButtonAction(getControlId(obj, controlKey, ButtonConfig.class), readContext(obj), Enum.valueOf(PushButtonAction.ButtonActionType.class, obj.optString("actionType", PushButtonAction.ButtonActionType.BUTTON_RELEASED.name())));
        } catch (ConfigException e) {
            // Retried only on a ConfigException from the ButtonConfig lookup; if this second
            // lookup also fails, its ConfigException leaves the method.
            return new PushButtonAction(getControlId(obj, controlKey, SceneButtonConfig.class), readContext(obj), Enum.valueOf(PushButtonAction.ButtonActionType.class, obj.optString("actionType", PushButtonAction.ButtonActionType.BUTTON_RELEASED.name())));
        }
    }

    @Override
    protected void writeFields(PushButtonAction data, JSONObject obj) {
        super.serializeControl(data, obj);
        obj.put("actionType", data.getButtonActionType().name());
    }
}
