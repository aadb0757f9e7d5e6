/*
 * Base for actions that work on one profile variable; it holds a reference that must be non-null,
 * and the copy constructor shares that same reference object with the original.
 */
package app.control.action;

import app.profile.variable.ProfileVariableReference;

public abstract class ProfileVariableAction extends Action {
    private final ProfileVariableReference profileVariableReference;

    protected ProfileVariableAction(ActionType actionType, ProfileVariableReference profileVariableReference) {
        super(actionType);
        // This runs before any subclass constructor body, so subclasses can call getType() on the
        // reference without their own null test.
        if (profileVariableReference == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        this.profileVariableReference = profileVariableReference;
    }

    public final ProfileVariableReference getProfileVariableReference() {
        return this.profileVariableReference;
    }

    protected ProfileVariableAction(ProfileVariableAction other) {
        super(other);
        this.profileVariableReference = other.profileVariableReference;
    }
}
