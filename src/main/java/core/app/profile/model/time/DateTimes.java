package core.app.profile.model.time;

import calc.expr.LiteralExpr;
import knx.types.datetime.DateTime;

/**
 * Date and time values as expressions that a write action can send.
 */
public final class DateTimes {
    private DateTimes() {
    }

    /**
     * The current local date and time, as a KNX date-time literal.
     */
    public static LiteralExpr now() {
        return new LiteralExpr(new DateTime(), "now");
    }
}
