/*
 * Converts an evaluated value to a boolean for if. Booleans pass through, and a number is true
 * when nonzero, so 0.5 and NaN are true and 0 is false. Null and other types throw.
 */
package app.expression.function;

import calc.expr.EvalException;

class Truthiness {
    public static boolean toBoolean(Object obj) throws EvalException {
        if (obj instanceof Boolean) {
            Boolean b = (Boolean) obj;
            return b.booleanValue();
        } else if (obj instanceof Number) {
            Number n = (Number) obj;
            double d = n.doubleValue();
            return d != 0.;
        } else {
            throw new EvalException(EvalException.ErrorKind.INVALID_ARGUMENT_TYPE);
        }
    }
}
