/*
 * Base type for every rule action: each subclass carries its ActionType, runs against a
 * RuleContext through execute and supplies a copy. JSON conversion in both directions is handed to
 * ActionSerializer, with parsing reached through the static Companion holder.
 */
package app.control.action;

import app.rule.ConfigException;
import app.rule.ControlMap;
import app.rule.RuleContext;
import app.rule.RuleException;
import org.json.JSONObject;

public abstract class Action {
    public static final Companion Companion = new Companion();
    private final ActionType actionType;

    public Action(ActionType actionType) {
        this.actionType = actionType;
    }

    public final ActionType getActionType() {
        return this.actionType;
    }

    public abstract void execute(RuleContext ruleContext) throws RuleException;

    public abstract Action copy();

    public final JSONObject toJson() {
        return ActionSerializer.Companion.serialize(this);
    }

    public static final class Companion {
        private Companion() {
        }

        public final Action parse(JSONObject obj, ControlMap context) throws ConfigException {
            return ActionSerializer.Companion.deserialize(obj, context);
        }
    }

    /**
     * Copy constructor used by the subclasses' copy() paths; only the action type lives here, and
     * each subclass copies its own fields after calling it.
     */
    public Action(Action other) {
        this.actionType = other.actionType;
    }
}
