/*
 * Abstract base of the control configs: it holds an id through Entity, a localized label and a
 * free-text note, and equality depends on the id alone. Each subclass names its visitor method
 * through accept and reports its ControlType and its readable and modifiable variable sets.
 * isStateful and isSceneCapable are derived from those two sets. Static helpers turn null action
 * lists and expressions into empty defaults and build control variables.
 */
package com.dalrovia.droidcontrol.config.control;

import app.profile.model.ActionList;
import app.profile.model.Entity;
import app.profile.model.LocalizedString;
import app.profile.parser.Constants;
import calc.expr.Expr;
import calc.expr.VariableExpr;

import java.util.Set;

public abstract class ControlConfig extends Entity {

    private LocalizedString label;

    private String note = "";

    public ControlConfig(String id, LocalizedString label) {
        super(id);
        this.label = label;
    }

    /* package protected */ static ActionList protectNull(ActionList actions) {
        return actions == null ? ActionList.create() : actions;
    }

    /* package protected */ static Expr protectNull(Expr expression) {
        return expression == null ? Constants.NIL : expression;
    }

    /* package protected */ static VariableExpr var(String name) {
        // Builds a variable with the fixed first part "ctrl" and the given name; the subclasses
        // define their VAR_ constants with it.
        return new VariableExpr("ctrl", name);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ControlConfig)) {
            return false;
        }
        String otherId = ((ControlConfig) obj).id;
        // Two configs are equal when both ids are null or the ids are equal. Subclass, label and
        // note are ignored, so a SwitchConfig and a SliderConfig that share id "a" compare equal.
        return this.id == null ? otherId == null : otherId != null && otherId.equals(this.id);
    }

    public abstract <V> V accept(ControlVisitor<V> visitor);

    public LocalizedString getLabel() {
        return label;
    }

    public abstract ControlType getControlType();

    protected abstract Set<VariableExpr> getModifiableVariables();

    public String getNote() {
        return note;
    }

    protected abstract Set<VariableExpr> getVariables();

    public final boolean isSceneCapable() {
        return !getModifiableVariables().isEmpty();
    }

    public final boolean isStateful() {
        return !getVariables().isEmpty();
    }

    public void setLabel(LocalizedString label) {
        LocalizedString oldLabel = this.label;
        this.label = label;
        firePropertyChange("label", oldLabel, label);
    }

    public void setNote(String note) {
        String oldNote = this.note;
        this.note = note;
        firePropertyChange("note", oldNote, note);
    }

    @Override
    public String toString() {
        return "(" + (label == null ? "" : label.getLocalized()) + ")";
    }

    public ControlConfig(String id, ControlConfig original) {
        super(id);
        // A non-null label is duplicated, so editing one copy's label leaves the other alone; the
        // note String is shared, which is harmless because it is immutable.
        this.label = original.label == null ? null : new LocalizedString(original.label);
        this.note = original.note;
    }
}
