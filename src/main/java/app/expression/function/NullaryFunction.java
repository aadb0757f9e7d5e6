/*
 * Base for zero-argument functions: invoke ignores its arguments and wraps the double from compute
 * in a result flagged constant.
 */
package app.expression.function;

import calc.expr.EvalException;
import calc.expr.Expr;
import calc.expr.ExprVisitor;
import calc.expr.Result;

abstract class NullaryFunction extends FunctionBase {

    NullaryFunction(String name) {
        super(name, 0);
    }
    
    @Override
    protected Result<?> invoke(ExprVisitor<Result<?>, EvalException> ev, Expr[] args) {
         double d = compute();
         return new Result<>(d, true);
    }
    
    protected abstract double compute();
}
