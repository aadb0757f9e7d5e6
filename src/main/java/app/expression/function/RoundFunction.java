/*
 * round(x) coerces its argument to a double and returns the nearest long via Math.round, where
 * halves round up: 2.5 gives 3 and -2.5 gives -2.
 */
package app.expression.function;

import calc.expr.EvalException;
import calc.expr.Expr;
import calc.expr.ExprVisitor;
import calc.expr.Result;

final class RoundFunction extends FunctionBase {

    public RoundFunction() {
        super("round", 1);
    }

    @Override
    protected Result<?> invoke(ExprVisitor<Result<?>, EvalException> ev, Expr[] args) throws EvalException {
        Result<Double> r0 = evaluate(ev, args[0]);
        long l = Math.round(r0.value);
        return new Result<>(l, r0.constant);
    }

}
