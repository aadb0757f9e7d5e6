package app.control.action;

import l.b.d;

public abstract class ControlActionSerializer<A extends ControlAction> extends ActionSerializer<A> {
    protected void serializeControl(A data, d obj) {
        putControlId(obj, "control", data.getControlId());
        CharSequence context = data.getContext();
        // A null or empty context is left out of the JSON entirely instead of being written as an
        // empty string.
        if (context != null && context.length() > 0) {
            obj.B("context", context);
        }
    }

    public final String readContext(d obj) {
        String context = obj.w("context");
        return context;
    }

    public ControlActionSerializer(ActionType actionType) {
        super(actionType);
    }
}
