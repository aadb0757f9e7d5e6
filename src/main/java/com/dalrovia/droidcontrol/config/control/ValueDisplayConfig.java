/*
 * Configures a value display. It holds an expression for the value, a description, a unit text, a
 * precision, a flag for whether the label is visible, and a list of DisplayText entries. Each
 * entry pairs an expression with a label. The display exposes the variable "value" for reading but
 * none for modification, so the control is stateful yet not scene capable. accept routes visitors
 * to visitValueDisplay.
 */
package com.dalrovia.droidcontrol.config.control;

import app.profile.model.LocalizedString;
import calc.expr.Expr;
import calc.expr.VariableExpr;
import app.profile.model.Endpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ValueDisplayConfig extends ControlConfig {

    public static final VariableExpr VAR_VALUE = ControlConfig.var("value");
    public static final Set<VariableExpr> VARIABLES = Collections.singleton(VAR_VALUE);

    private boolean visibleLabel;

    private Expr valueExpression;

    private LocalizedString valueDescription;

    private LocalizedString unitString;

    private int precision;

    private List<DisplayText> displayTexts;

    public ValueDisplayConfig(
            String id,
            LocalizedString label,
            boolean visibleLabel,
            Expr valueExpression,
            LocalizedString valueDescription,
            LocalizedString unitString,
            int precision,
            List<DisplayText> displayTexts) {
        super(id, label);
        this.visibleLabel = visibleLabel;
        // Only the value expression is null-protected, becoming Constants.NIL. The texts and the
        // list are stored as passed, null included. The list is kept by reference, so later
        // changes the caller makes to it show up here.
        this.valueExpression = ControlConfig.protectNull(valueExpression);
        this.valueDescription = valueDescription;
        this.unitString = unitString;
        this.precision = precision;
        this.displayTexts = displayTexts;
    }

    @Override
    public <V> V accept(ControlVisitor<V> visitor) {
        return visitor.visitValueDisplay(this);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.VALUE_DISPLAY;
    }

    public List<DisplayText> getDisplayTexts() {
        return displayTexts;
    }

    @Override
    public Set<VariableExpr> getModifiableVariables() {
        // With no modifiable variables isSceneCapable is false, while VARIABLES makes isStateful
        // true.
        return Collections.emptySet();
    }

    public int getPrecision() {
        return precision;
    }

    public LocalizedString getUnitString() {
        return unitString;
    }

    public LocalizedString getValueDescription() {
        return valueDescription;
    }

    public Expr getValueExpression() {
        return valueExpression;
    }

    @Override
    public Set<VariableExpr> getVariables() {
        return VARIABLES;
    }

    public boolean isVisibleLabel() {
        return visibleLabel;
    }

    public void setDisplayTexts(List<DisplayText> displayTexts) {
        this.displayTexts = displayTexts;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setUnitString(LocalizedString unitString) {
        this.unitString = unitString;
    }

    public void setValueDescription(LocalizedString valueDescription) {
        // Only the description and expression setters fire property changes, under their own
        // names; the other setters assign silently.
        LocalizedString oldValueDescription = this.valueDescription;
        this.valueDescription = valueDescription;
        firePropertyChange("valueDescription", oldValueDescription, valueDescription);
    }

    public void setValueExpression(Expr valueExpression) {
        Expr oldValueExpression = this.valueExpression;
        this.valueExpression = valueExpression;
        firePropertyChange("valueExpression", oldValueExpression, valueExpression);
    }

    public void setVisibleLabel(boolean visibleLabel) {
        this.visibleLabel = visibleLabel;
    }

    @Override
    public String toString() {
        return "ValueDisplay " + super.toString();
    }

    public ValueDisplayConfig(String id, ValueDisplayConfig original) {
        // Copies under a new id. The expression goes through copy() and both texts through the
        // LocalizedString copy constructor. The list becomes a new ArrayList holding the same
        // DisplayText objects, which both configs then share. The original's expression and list
        // must be non-null.
        super(id, original);
        visibleLabel = original.visibleLabel;
        valueExpression = original.valueExpression.copy();
        valueDescription = new LocalizedString(original.valueDescription);
        unitString = new LocalizedString(original.unitString);
        precision = original.precision;
        displayTexts = new ArrayList<>(original.displayTexts);
    }

    /**
     * Pairs an expression with a label. There are no setters, so an entry is changed only by
     * replacing it in the list.
     */
    public static final class DisplayText extends Endpoint {

        private Expr expression;
        private LocalizedString label;

        public DisplayText(Expr expression, LocalizedString label) {
            // A null expression becomes Constants.NIL; the label may stay null.
            this.expression = ControlConfig.protectNull(expression);
            this.label = label;
        }

        public Expr getExpression() {
            return expression;
        }

        public LocalizedString getLabel() {
            return label;
        }

        @Override
        public String toString() {
            // Joins both with ": "; string concatenation prints a null label as "null".
            return expression + ": " + label;
        }
    }
}
