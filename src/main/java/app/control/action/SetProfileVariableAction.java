/*
 * Writes a fixed value into one profile variable through the rule context. The value may be null,
 * but a non-null value must pass the variable type's validity check at construction.
 */
package app.control.action;

import app.profile.variable.ProfileVariableReference;
import app.rule.RuleContext;

public final class SetProfileVariableAction extends ProfileVariableAction {
    private final Object value;

    public SetProfileVariableAction(ProfileVariableReference profileVariableReference, Object value) {
        super(ActionType.SET_PROFILE_VARIABLE, profileVariableReference);
        // A null value skips the type check entirely, so execute can pass null to setValue. Any
        // non-null value that the type flags as invalid throws IllegalArgumentException.
        if (value != null && profileVariableReference.getType().isInvalidValue(value)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        this.value = value;
    }

    public final Object getValue() {
        return this.value;
    }

    @Override
    public void execute(RuleContext context) {
        context.setValue(getProfileVariableReference(), this.value);
    }

    @Override
    public SetProfileVariableAction copy() {
        return new SetProfileVariableAction(this);
    }

    @Override
    public String toString() {
        return "SetProfileVariable{profileVariableReference=" + getProfileVariableReference() + ", value=" + this.value + '}';
    }

    private SetProfileVariableAction(SetProfileVariableAction other) {
        super(other);
        this.value = other.value;
    }
}
