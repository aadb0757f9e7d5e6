/*
 * Presses or releases a button control. For an ordinary button, execute runs the configured down
 * or up action sequence through the profile. If that path throws RuleFailure, the control is
 * handled as a scene button instead, and each control listed in the scene is restored to its saved
 * state. Copies keep the same control id, context and press type.
 */
package app.control.action;

import com.dalrovia.droidcontrol.config.control.ButtonConfig;
import com.dalrovia.droidcontrol.config.control.SceneButtonConfig;
import com.dalrovia.droidcontrol.proto.Realm;
import app.control.binding.ControlState;
import app.profile.model.ActionList;
import app.rule.RuleContext;
import app.rule.RuleFailure;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PushButtonAction extends ControlAction {
    private static final Logger LOG = LoggerFactory.getLogger("PushButtonAction");
    private final ButtonActionType buttonActionType;

    public enum ButtonActionType {
        BUTTON_PRESSED,
        BUTTON_RELEASED
    }

    public PushButtonAction(String buttonControlId, String context, ButtonActionType buttonActionType) {
        super(ActionType.PUSH_BUTTON, buttonControlId, context);
        this.buttonActionType = buttonActionType;
    }

    public final ButtonActionType getButtonActionType() {
        return this.buttonActionType;
    }

    /**
     * The scene map goes from control id to saved state string. Each entry is restored and
     * refreshed on its own, and any exception is logged and skipped so one bad control does not
     * stop the rest. A null state is skipped, and a null or empty map does nothing.
     */
    private final void playScenes(RuleContext context, SceneButtonConfig buttonConfig) {
        Map<String, String> scene = buttonConfig.getScene();
        if (!(scene == null || scene.isEmpty())) {
            Realm profile = context.getProfile();
            for (String id : scene.keySet()) {
                try {
                    ControlState controlState = profile.wrapControl(context.findControl(id));
                    String state = scene.get(id);
                    if (state != null) {
                        controlState.restore(state);
                        controlState.refreshAll();
                    }
                } catch (Exception e) {
                    LOG.warn("Error playing " + buttonConfig.getLabel() + " ({" + id + "})", e);
                }
            }
        }
    }

    @Override
    public void execute(RuleContext context) {
        LOG.debug((this.buttonActionType == ButtonActionType.BUTTON_PRESSED ? "Pushing" : "Releasing") + " button " + context.findControl(getControlId()).getLabel());
        Realm profile = context.getProfile();
        try {
            // lets the compiler accept the RuleFailure catch below
            if (false) {
                throw (RuleFailure) null;
            }
            ButtonConfig buttonConfig = context.getControlConfig(getControlId(), ButtonConfig.class);
            // BUTTON_PRESSED selects the button-down sequence; BUTTON_RELEASED, the only other
            // value, selects the button-up sequence.
            ActionList sequence = this.buttonActionType == ButtonActionType.BUTTON_PRESSED ? buttonConfig.getButtonDownSequence() : buttonConfig.getButtonUpSequence();
            profile.executeAction(sequence);
        } catch (RuleFailure exception) {
            // Reached when looking up the config as ButtonConfig or running its sequence throws
            // RuleFailure. The scene path ignores buttonActionType, so a press and a release both
            // play the scene.
            playScenes(context, context.getControlConfig(getControlId(), SceneButtonConfig.class));
        }
    }

    @Override
    public PushButtonAction copy() {
        return new PushButtonAction(this);
    }

    @Override
    public String toString() {
        return (this.buttonActionType == ButtonActionType.BUTTON_PRESSED ? "Push" : "Release") + "Button{" + getControlId() + '}';
    }

    private PushButtonAction(PushButtonAction other) {
        super(other);
        this.buttonActionType = other.buttonActionType;
    }
}
