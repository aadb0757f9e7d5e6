/*
 * Writes a control action's id under "control" and its context under "context", skipping the
 * context when it is null or empty.
 */
package app.control.action;

import org.json.JSONObject;

public abstract class ControlActionSerializer<A extends ControlAction> extends ActionSerializer<A> {
    protected void serializeControl(A data, JSONObject obj) {
        putControlId(obj, "control", data.getControlId());
        CharSequence context = data.getContext();
        if (context != null && context.length() > 0) {
            putString(obj, "context", context.toString());
        }
    }

    public final String readContext(JSONObject obj) {
        // optString yields an empty string when the key is absent, so a context skipped on write
        // comes back as "" rather than null.
        String context = obj.optString("context");
        return context;
    }

    public ControlActionSerializer(ActionType actionType) {
        super(actionType);
    }
}
