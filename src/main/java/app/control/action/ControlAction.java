/*
 * Base for actions that target one control, identified by its control id, with an optional context
 * string; both are fixed at construction and carried unchanged by the copy constructor.
 */
package app.control.action;

public abstract class ControlAction extends Action {
    private final String context;
    private final String controlId;

    protected ControlAction(ActionType actionType, String controlId, String context) {
        super(actionType);
        this.controlId = controlId;
        this.context = context;
    }

    public final String getContext() {
        return this.context;
    }

    public final String getControlId() {
        return this.controlId;
    }

    protected ControlAction(ControlAction other) {
        super(other);
        this.controlId = other.controlId;
        this.context = other.context;
    }
}
