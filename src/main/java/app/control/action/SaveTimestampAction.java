/*
 * Stamps a timestamp-typed profile variable with the current time of the rule context's calendar,
 * in milliseconds since the epoch; references of any other type are rejected at construction.
 */
package app.control.action;

import app.profile.variable.ProfileVariableReference;
import app.profile.variable.VariableType;
import app.rule.RuleContext;

public final class SaveTimestampAction extends ProfileVariableAction {
    public SaveTimestampAction(ProfileVariableReference profileVariableReference) {
        super(ActionType.SAVE_TIMESTAMP, profileVariableReference);
        if (!(profileVariableReference.getType() == VariableType.TIMESTAMP)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
    }

    @Override
    public void execute(RuleContext context) {
        ProfileVariableReference profileVariableReference = getProfileVariableReference();
        // The time comes from the context's calendar, not from a direct clock read, so the stored
        // value is whatever instant that calendar holds when the rule runs.
        context.setValue(profileVariableReference, Long.valueOf(context.getCalendar().getTimeInMillis()));
    }

    @Override
    public SaveTimestampAction copy() {
        return new SaveTimestampAction(this);
    }

    @Override
    public String toString() {
        return "SaveTimestamp{profileVariableReference=" + getProfileVariableReference() + '}';
    }

    private SaveTimestampAction(SaveTimestampAction other) {
        super(other);
    }
}
