/*
 * Shared base for numeric functions: evaluate visits one argument expression and coerces its value
 * to a double, keeping that argument's constant flag.
 */
package app.expression.function;

import calc.expr.EvalException;
import calc.expr.Expr;
import calc.expr.ExprVisitor;
import calc.expr.Function2;
import calc.expr.Result;

abstract class FunctionBase extends Function2 {

    FunctionBase(String name, int arity) {
        super(name, arity);
    }

    Result<Double> evaluate(ExprVisitor<Result<?>, EvalException> ev, Expr expr) throws EvalException {
        Result<?> r = expr.accept(ev);
        Object obj = r.value;
        // A Double result is returned unchanged; other Number types, such as an Integer from len
        // or a Long from round, are widened, e.g. 3 becomes 3.0, and any other value fails.
        if (obj instanceof Double) {
            @SuppressWarnings("unchecked")
            Result<Double> r0 = (Result<Double>) r;
            return r0;
        } else if (obj instanceof Number) {
            Number n = (Number) obj;
            return new Result<>(n.doubleValue(), r.constant);
        }
        throw new EvalException(EvalException.ErrorKind.INVALID_ARGUMENT_TYPE);
    }

}
