/*
 * Moves a slider control to a fixed value. execute fetches the control's state from the rule
 * context, sets its slider-value variable and then refreshes that variable.
 */
package app.control.action;

import com.dalrovia.droidcontrol.config.control.SliderConfig;
import app.control.binding.ControlState;
import app.rule.RuleContext;
import app.rule.RuleException;
import calc.expr.VariableExpr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SetSliderAction extends ControlAction {
    private static final Logger LOG = LoggerFactory.getLogger("SetSliderAction");
    /**
     * The target position, passed to setValue unchanged; this class does no range check on it.
     */
    private final double value;

    public SetSliderAction(String sliderControlId, String context, double value) {
        super(ActionType.SET_SLIDER, sliderControlId, context);
        this.value = value;
    }

    public final double getValue() {
        return this.value;
    }

    @Override
    public void execute(RuleContext context) throws RuleException {
        ControlState controlState = context.getDevice(getControlId());
        // An IllegalArgumentException from the log line or from setValue is rewrapped as a
        // RuleException naming the control id, so callers see a rule failure instead of an
        // unchecked exception.
        try {
            Logger logger = LOG;
            logger.debug("Setting slider " + controlState.getControlConfig().getLabel() + " to value " + this.value);
            VariableExpr valueVariable = SliderConfig.VAR_SLIDER_VALUE;
            controlState.setValue(valueVariable, this.value);
        } catch (IllegalArgumentException exception) {
            throw new RuleException("Not a slider: " + getControlId(), exception);
        }
        VariableExpr refreshVariable = SliderConfig.VAR_SLIDER_VALUE;
        // Runs only after setValue has succeeded, because the catch above always throws.
        controlState.refresh(refreshVariable);
    }

    @Override
    public SetSliderAction copy() {
        return new SetSliderAction(this);
    }

    @Override
    public String toString() {
        return "SetSlider{" + getControlId() + '=' + this.value + '}';
    }

    private SetSliderAction(SetSliderAction other) {
        super(other);
        this.value = other.value;
    }
}
