/*
 * Adds a switch to the snapper config: a switch expression, a switch action list, and one "switch"
 * variable that is both readable and modifiable. With that variable the control is stateful and
 * scene capable, which its parent is not. accept routes visitors to visitSnapperSwitch.
 */
package com.dalrovia.droidcontrol.config.control;

import app.profile.model.ActionList;
import app.profile.model.LocalizedString;
import app.profile.parser.Constants;
import calc.expr.Expr;
import calc.expr.VariableExpr;

import java.util.Collections;
import java.util.Set;

public class SnapperSwitchConfig extends SnapperConfig {

    public static final VariableExpr VAR_SWITCH_VALUE = ControlConfig.var("switch");
    /**
     * Immutable singleton set, shared by every instance and returned from both variable getters.
     */
    public static final Set<VariableExpr> VARIABLES = Collections.singleton(VAR_SWITCH_VALUE);

    private Expr switchExpression;

    private ActionList switchSequence;

    public SnapperSwitchConfig(String id, LocalizedString label) {
        // Defaults: SIGN icon, three empty action lists, the default interval of 200, and
        // Constants.NIL as the switch expression.
        this(id, label, ControlIcon.SIGN, ActionList.create(), ActionList.create(), DEFAULT_SNAPPER_SEND_INTERVAL, ActionList.create(), Constants.NIL);
    }

    public SnapperSwitchConfig(String id, LocalizedString label, ControlIcon sliderSymbols, ActionList positiveSequence, ActionList negativeSequence, int sendInterval, ActionList switchSequence, Expr switchExpression) {
        super(id, label, sliderSymbols, positiveSequence, negativeSequence, sendInterval);
        // The parent has already made the snapper lists non-null; here null switch inputs are
        // likewise replaced by an empty list and NIL.
        this.switchSequence = ControlConfig.protectNull(switchSequence);
        this.switchExpression = ControlConfig.protectNull(switchExpression);
    }

    @Override
    public <V> V accept(ControlVisitor<V> visitor) {
        return visitor.visitSnapperSwitch(this);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.SNAPPER_SWITCH;
    }

    @Override
    public Set<VariableExpr> getModifiableVariables() {
        return VARIABLES;
    }

    public Expr getSwitchExpression() {
        return switchExpression;
    }

    public ActionList getSwitchSequence() {
        return switchSequence;
    }

    @Override
    public Set<VariableExpr> getVariables() {
        return VARIABLES;
    }

    public void setSwitchExpression(Expr switchExpression) {
        // Only the expression setter announces its change, as "switchExpression";
        // setSwitchSequence assigns silently.
        Expr oldSwitchExpression = this.switchExpression;
        this.switchExpression = switchExpression;
        firePropertyChange("switchExpression", oldSwitchExpression, switchExpression);
    }

    public void setSwitchSequence(ActionList switchSequence) {
        this.switchSequence = switchSequence;
    }

    @Override
    public String toString() {
        return "Snapper Switch " + super.toString();
    }

    /**
     * Copies under a new id. The parent copy constructor handles the snapper part. The switch list
     * is then rebuilt with the same entries, and the expression is duplicated through copy(),
     * which needs the original's expression to be non-null.
     */
    public SnapperSwitchConfig(String id, SnapperSwitchConfig original) {
        super(id, original);
        switchSequence = new ActionList();
        switchSequence.addAll(original.switchSequence);
        switchExpression = original.switchExpression.copy();
    }
}
