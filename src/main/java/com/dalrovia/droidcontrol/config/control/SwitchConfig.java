/*
 * Configures a switch control: a switch expression, a switch action list, and optional active and
 * inactive highlight colors. It exposes one variable, "switch", as both readable and modifiable,
 * so isStateful and isSceneCapable are both true. accept routes visitors to visitSwitch. The copy
 * constructor gives the new config its own list and expression.
 */
package com.dalrovia.droidcontrol.config.control;

import app.profile.model.ActionList;
import app.profile.model.LocalizedString;
import calc.expr.Expr;
import calc.expr.VariableExpr;

import java.util.Collections;
import java.util.Set;

public class SwitchConfig extends ControlConfig {

    public static final VariableExpr VAR_SWITCH_VALUE = ControlConfig.var("switch");
    /**
     * Immutable singleton set, shared by all instances and returned from both variable getters.
     */
    public static final Set<VariableExpr> VARIABLES = Collections.singleton(VAR_SWITCH_VALUE);

    /**
     * Highlight settings come in flag and color pairs. Flags start false and colors null, where
     * null means no color has been set.
     */
    private boolean useActiveHighlightColor = false;
    private Integer activeHighlightColor = null;
    private boolean useInactiveHighlightColor = false;
    private Integer inactiveHighlightColor = null;

    private Expr switchExpression;

    private ActionList switchSequence;

    public SwitchConfig(String id, LocalizedString label, ActionList switchSequence, Expr switchExpression) {
        super(id, label);
        // Null switch inputs become an empty action list and Constants.NIL, so the switch getters
        // return non-null values after construction.
        this.switchSequence = ControlConfig.protectNull(switchSequence);
        this.switchExpression = ControlConfig.protectNull(switchExpression);
    }

    @Override
    public <V> V accept(ControlVisitor<V> visitor) {
        return visitor.visitSwitch(this);
    }

    public Integer getActiveHighlightColor() {
        return activeHighlightColor;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.SWITCH;
    }

    public Integer getInactiveHighlightColor() {
        return inactiveHighlightColor;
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

    public boolean getUseActiveHighlightColor() {
        return useActiveHighlightColor;
    }

    public boolean getUseInactiveHighlightColor() {
        return useInactiveHighlightColor;
    }

    @Override
    public Set<VariableExpr> getVariables() {
        return VARIABLES;
    }

    public void setActiveHighlightColor(Integer color) {
        this.activeHighlightColor = color;
    }

    public void setInactiveHighlightColor(Integer color) {
        this.inactiveHighlightColor = color;
    }

    public void setSwitchExpression(Expr switchExpression) {
        // The only setter in this class that announces its change, as "switchExpression" with the
        // old and new values. The list and highlight setters just assign.
        Expr oldSwitchExpression = this.switchExpression;
        this.switchExpression = switchExpression;
        firePropertyChange("switchExpression", oldSwitchExpression, switchExpression);
    }

    public void setSwitchSequence(ActionList switchSequence) {
        this.switchSequence = switchSequence;
    }

    public void setUseActiveHighlightColor(boolean useHighlightColor) {
        this.useActiveHighlightColor = useHighlightColor;
    }

    public void setUseInactiveHighlightColor(boolean useHighlightColor) {
        this.useInactiveHighlightColor = useHighlightColor;
    }

    @Override
    public String toString() {
        // For example "Switch (Lamp)" when the localized label is Lamp, or "Switch ()" when there
        // is no label.
        return "Switch " + super.toString();
    }

    /**
     * The switch list is rebuilt as a new list, and the expression is duplicated through copy().
     * The highlight flags and colors are copied from the original.
     */
    public SwitchConfig(String id, SwitchConfig original) {
        super(id, original);
        switchSequence = new ActionList();
        switchSequence.addAll(original.switchSequence);
        // Requires the original's expression to be non-null, which construction ensures through
        // protectNull.
        switchExpression = original.switchExpression.copy();
        useActiveHighlightColor = original.useActiveHighlightColor;
        activeHighlightColor = original.activeHighlightColor;
        useInactiveHighlightColor = original.useInactiveHighlightColor;
        inactiveHighlightColor = original.inactiveHighlightColor;
    }
}
