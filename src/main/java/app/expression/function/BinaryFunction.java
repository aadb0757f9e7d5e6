/*
 * Base for two-argument numeric functions: invoke evaluates both arguments to doubles, the left
 * one first, and passes them to apply.
 */
package app.expression.function;

import calc.expr.EvalException;
import calc.expr.Expr;
import calc.expr.ExprVisitor;
import calc.expr.Result;

abstract class BinaryFunction extends FunctionBase {

    BinaryFunction(String name) {
        super(name, 2);
    }
    
    @Override
    protected Result<?> invoke(ExprVisitor<Result<?>, EvalException> ev, Expr[] args) throws EvalException {
         Result<Double> r0 = evaluate(ev, args[0]);
         Result<Double> r1 = evaluate(ev, args[1]);
         double d = apply(r0.value, r1.value);
         // The result is constant only when both inputs are constant; one varying side makes the
         // whole call varying.
         boolean c = r0.constant && r1.constant;
         return new Result<>(d, c);
    }
    
    protected abstract double apply(double lhs, double rhs);
}
