/*
 * Presses one of four blinds buttons. execute looks up the blinds control's configuration, picks
 * the action sequence that matches the chosen event and hands it to the profile to run.
 */
package app.control.action;

import com.dalrovia.droidcontrol.config.control.BlindsConfig;
import app.profile.model.ActionList;
import com.dalrovia.droidcontrol.proto.Realm;
import app.rule.RuleContext;
import kotlin.NoWhenBranchMatchedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PushBlindsAction extends ControlAction {
    private static final Logger LOG = LoggerFactory.getLogger("PushBlindsAction");
    /**
     * Which button and press length to simulate; it is fixed at construction and copied by the
     * copy constructor.
     */
    private final BlindsEvent event;

    public enum BlindsEvent {
        UP,
        UP_LONG,
        DOWN,
        DOWN_LONG
    }

    public PushBlindsAction(String blindsControlId, String context, BlindsEvent event) {
        super(ActionType.PUSH_BLINDS, blindsControlId, context);
        this.event = event;
    }

    public final BlindsEvent getEvent() {
        return this.event;
    }

    /**
     * UP and DOWN map to the click sequences, and UP_LONG and DOWN_LONG map to the long-press
     * ones. The default branch fires only if a constant is added without a case here.
     */
    private final ActionList resolveSequence(BlindsConfig config) {
        switch (this.event) {
            case UP:
                return config.getUpClickSequence();
            case UP_LONG:
                return config.getUpLongPressSequence();
            case DOWN:
                return config.getDownClickSequence();
            case DOWN_LONG:
                return config.getDownLongPressSequence();
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    public void execute(RuleContext context) {
        // The message string, including the findControl label lookup, is built even when debug
        // logging is disabled.
        LOG.debug("Pushing " + this.event.name() + " button of blinds " + context.findControl(getControlId()).getLabel());
        Realm profile = context.getProfile();
        ActionList eventSequence = resolveSequence(context.getControlConfig(getControlId(), BlindsConfig.class));
        profile.executeAction(eventSequence);
    }

    @Override
    public PushBlindsAction copy() {
        return new PushBlindsAction(this);
    }

    @Override
    public String toString() {
        return "PushBlinds{" + getControlId() + ", " + this.event + '}';
    }

    private PushBlindsAction(PushBlindsAction other) {
        super(other);
        this.event = other.event;
    }
}
