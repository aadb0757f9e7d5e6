/*
 * len(x) returns the length of a string or byte array as an Integer, keeping the argument's
 * constant flag.
 */
package app.expression.function;

import calc.expr.EvalException;
import calc.expr.Expr;
import calc.expr.ExprVisitor;
import calc.expr.Function2;
import calc.expr.Result;

final class LenFunction extends Function2 {

    public LenFunction() {
        super("len", 1);
    }

    /**
     * Strings count UTF-16 chars and byte arrays count bytes, e.g. "abc" gives 3. Numbers, null
     * and any other value raise INVALID_ARGUMENT_TYPE.
     */
    private int lengthOf(Object value) throws EvalException {
        int len;
        if (value instanceof String) {
            String s = (String) value;
            len = s.length();
        } else if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            len = b.length;
        } else {
            throw new EvalException(EvalException.ErrorKind.INVALID_ARGUMENT_TYPE);
        }
        return len;
    }

    @Override
    protected Result<Integer> invoke(ExprVisitor<Result<?>, EvalException> ev, Expr[] args) throws EvalException {
        Result<?> r = args[0].accept(ev);
        int len = lengthOf(r.value);        
        return new Result<>(len, r.constant);
    }

}
