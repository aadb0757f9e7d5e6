/*
 * Conditional if(c, a, b): evaluates the condition first, then only the chosen branch, so the
 * other branch is never visited.
 */
package app.expression.function;

import calc.expr.EvalException;
import calc.expr.Expr;
import calc.expr.ExprVisitor;
import calc.expr.Function2;
import calc.expr.Result;

final class IfFunction extends Function2 {

    public IfFunction() {
        super("if", 3);
    }

    @Override
    protected Result<?> invoke(ExprVisitor<Result<?>, EvalException> ev, Expr[] args) throws EvalException {
        Result<?> r0 = args[0].accept(ev);
        Expr e = Truthiness.toBoolean(r0.value) ? args[1] : args[2];
        Result<?> r1 = e.accept(ev);
        // Constant only if both the condition and the chosen branch are; the branch value keeps
        // its own type.
        return new Result<>(r1.value, r1.constant && r0.constant);
    }

}
