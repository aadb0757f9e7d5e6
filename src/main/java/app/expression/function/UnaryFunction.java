/*
 * Base for one-argument numeric functions: invoke coerces the single argument to a double through
 * evaluate, passes it to apply, and keeps the argument's constant flag.
 */
package app.expression.function;

import calc.expr.EvalException;
import calc.expr.Expr;
import calc.expr.ExprVisitor;
import calc.expr.Result;

abstract class UnaryFunction extends FunctionBase {

    UnaryFunction(String name) {
        super(name, 1);
    }
    
    @Override
    protected Result<?> invoke(ExprVisitor<Result<?>, EvalException> ev, Expr[] args) throws EvalException {
         Result<Double> r0 = evaluate(ev, args[0]);
         double d = apply(r0.value);
         return new Result<>(d, r0.constant);
    }
    
    protected abstract double apply(double arg);
}
