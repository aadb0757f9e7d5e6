/*
 * Holds an ordered list of actions, each tagged with an ActionType that callers can switch on
 * instead of testing classes. WriteAction pairs a datapoint with an expression giving the value to
 * write, and PauseAction carries a delay. The page-navigation and external-app kinds are
 * subclasses of Action declared in their own files.
 */
package app.profile.model;

import calc.expr.Expr;
import java.util.ArrayList;

public class ActionList extends ArrayList<ActionList.Action> {

    public static ActionList create() {
        return new ActionList();
    }

    public enum ActionType {
        WRITE, PAUSE, NAVIGATE_TO_PAGE, OPEN_EXTERNAL_APP
    }

    public static class WriteAction extends Action {
        private final Datapoint datapoint;
        private final Expr value;
        public WriteAction(Datapoint datapoint, Expr value) {
            this.datapoint = datapoint;
            this.value = value;
        }
        public ActionType getType() {
            return ActionType.WRITE;
        }

        public Datapoint getDatapoint() {
            return datapoint;
        }

        public Expr getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "W:" + datapoint.getId();
        }
    }

    public static class PauseAction extends  Action {
        private final int delay;
        public PauseAction(int delay) {
            // A delay of zero is accepted; only negative values are rejected, and the exception
            // carries no message.
            if (delay < 0) {
                throw new IllegalArgumentException();
            }
            this.delay = delay;
        }
        public ActionType getType() {
            return ActionType.PAUSE;
        }

        public int getDelay() {
            return delay;
        }

        @Override
        public String toString() {
            return "P:" + delay;
        }
    }

    /**
     * Each subclass returns one fixed type constant from getType.
     */
    public static abstract class Action {
        public abstract ActionType getType();
    }
}
