/*
 * Configures a slider that also has a switch. On top of the slider settings handed to
 * SliderConfig, it holds a switch expression, a switch action list, and optional active and
 * inactive highlight colors. The slider variable and the "switch" variable are both reported as
 * readable and modifiable, so the control is stateful and scene capable. accept routes visitors to
 * visitSliderSwitch. The copy constructor gives the new config its own list and expression.
 */
package com.dalrovia.droidcontrol.config.control;

import app.profile.model.ActionList;
import app.profile.model.LocalizedString;
import calc.expr.Expr;
import calc.expr.VariableExpr;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SliderSwitchConfig extends SliderConfig {

    public static final VariableExpr VAR_SWITCH_VALUE = ControlConfig.var("switch");
    /**
     * One unmodifiable set holding the inherited slider variable and "switch". It is shared by all
     * instances and returned from both variable getters.
     */
    public static final Set<VariableExpr> VARIABLES = Collections.unmodifiableSet(new HashSet<VariableExpr>(
        Arrays.asList(SliderConfig.VAR_SLIDER_VALUE, VAR_SWITCH_VALUE)));

    /**
     * Highlight settings come in flag and color pairs. Flags start false and colors null, and none
     * of their setters fires a property change.
     */
    private boolean useActiveHighlightColor = false;
    private Integer activeHighlightColor = null;
    private boolean useInactiveHighlightColor = false;
    private Integer inactiveHighlightColor = null;

    private Expr switchExpression;

    private ActionList switchSequence;

    public SliderSwitchConfig(
            String id,
            LocalizedString label,
            ControlIcon sliderSymbols,
            ActionList positiveSequence,
            Expr positiveExpression,
            int sendInterval,
            ActionList switchSequence,
            Expr switchExpression) {
        super(id, label, sliderSymbols, positiveSequence, positiveExpression, sendInterval);
        // Null switch inputs become an empty action list and Constants.NIL, so the switch getters
        // return non-null values right after construction.
        this.switchSequence = ControlConfig.protectNull(switchSequence);
        this.switchExpression = ControlConfig.protectNull(switchExpression);
    }

    @Override
    public <V> V accept(ControlVisitor<V> visitor) {
        return visitor.visitSliderSwitch(this);
    }

    public Integer getActiveHighlightColor() {
        return activeHighlightColor;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.SLIDER_SWITCH;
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

    /**
     * Unlike the other setters in this class, this one announces its change as "switchExpression"
     * with the old and new values.
     */
    public void setSwitchExpression(Expr switchExpression) {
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
        return "Slider Switch " + super.toString();
    }

    /**
     * Copies under a new id. The switch list is rebuilt as a new ActionList holding the same
     * entries, so adding to one list leaves the other alone. The expression is duplicated through
     * copy(), which needs the original's expression to be non-null; construction ensures this
     * through protectNull. The highlight flags and Integer colors are carried over as they are.
     */
    public SliderSwitchConfig(String id, SliderSwitchConfig original) {
        super(id, original);
        switchSequence = new ActionList();
        switchSequence.addAll(original.switchSequence);
        switchExpression = original.switchExpression.copy();
        useActiveHighlightColor = original.useActiveHighlightColor;
        activeHighlightColor = original.activeHighlightColor;
        useInactiveHighlightColor = original.useInactiveHighlightColor;
        inactiveHighlightColor = original.inactiveHighlightColor;
    }
}
