/*
 * Resets a timestamp-typed profile variable by writing -1 into it through the rule context; the
 * constructor rejects references of any other variable type.
 */
package app.control.action;

import app.profile.variable.ProfileVariableReference;
import app.profile.variable.VariableType;
import app.rule.RuleContext;

public final class ClearTimestampAction extends ProfileVariableAction {
    public ClearTimestampAction(ProfileVariableReference profileVariableReference) {
        super(ActionType.CLEAR_TIMESTAMP, profileVariableReference);
        // The superclass constructor has already rejected a null reference, so getType() cannot
        // hit null here; a non-TIMESTAMP type fails with IllegalArgumentException.
        if (!(profileVariableReference.getType() == VariableType.TIMESTAMP)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
    }

    @Override
    public void execute(RuleContext context) {
        context.setValue(getProfileVariableReference(), Long.valueOf(-1));
    }

    @Override
    public ClearTimestampAction copy() {
        return new ClearTimestampAction(this);
    }

    @Override
    public String toString() {
        return "ClearTimestamp{profileVariableReference=" + getProfileVariableReference() + '}';
    }

    private ClearTimestampAction(ClearTimestampAction other) {
        super(other);
    }
}
