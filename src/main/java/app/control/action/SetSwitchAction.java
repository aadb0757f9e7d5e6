/*
 * Rule action that sets a switch control to a fixed boolean. execute looks up the control state
 * for the stored id in the rule context, writes the switch variable, then refreshes that variable.
 * A state that rejects the switch variable is reported as a RuleException rather than an
 * IllegalArgumentException.
 */
package app.control.action;

import com.dalrovia.droidcontrol.config.control.SwitchConfig;

import app.control.binding.ControlState;
import app.rule.RuleContext;
import app.rule.RuleException;
import javax.annotation.Nonnull;
import org.jetbrains.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SetSwitchAction extends ControlAction {

    private static final Logger LOG = LoggerFactory.getLogger("SetSwitchAction");
    private final boolean switchValue;

    public SetSwitchAction(@Nonnull final String switchControlId, final String context, boolean switchValue) {
        super(ActionType.SET_SWITCH, switchControlId, context);
        this.switchValue = switchValue;
    }

    @Override
    public void execute(@Nonnull final RuleContext context) throws RuleException {

        final ControlState controlState = context.getDevice(getControlId());
        // Only the log line and setValue sit inside the try, so an IllegalArgumentException from
        // getDevice is not turned into "Not a switch" and escapes unchanged.
        try {
            LOG.debug("Setting switch " + controlState.getControlConfig().getLabel() + " to value "
                    + switchValue);
            controlState.setValue(SwitchConfig.VAR_SWITCH_VALUE, switchValue);
        } catch (IllegalArgumentException e) {
            throw new RuleException("Not a switch: " + getControlId(), e);
        }

        // Reached only when the value was set without error, because the catch always rethrows.
        controlState.refresh(SwitchConfig.VAR_SWITCH_VALUE);
    }

    @NotNull
    @Override
    public SetSwitchAction copy() {
        return new SetSwitchAction(this);
    }

    // Properties
    // -----------------------------------------------------------------------------------------------------------------

    public final boolean getSwitchValue() {
        return switchValue;
    }

    // Other
    // -----------------------------------------------------------------------------------------------------------------

    @NotNull
    @Override
    public String toString() {
        return "SetSwitch{" + getControlId() + "=" + switchValue + "}";
    }

    // Private
    // -----------------------------------------------------------------------------------------------------------------

    private SetSwitchAction(@NotNull final SetSwitchAction other) {
        // Copy constructor used by copy(). The base fields are handled by the superclass
        // constructor, and only the target state is set here.
        super(other);
        switchValue = other.switchValue;
    }
}
