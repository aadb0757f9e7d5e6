/*
 * urlencode(s) form-encodes a string as UTF-8 via URLEncoder, so spaces become + and reserved
 * characters become %XX escapes. The result keeps the argument's constant flag.
 */
package app.expression.function;

import calc.expr.EvalException;
import calc.expr.Expr;
import calc.expr.ExprVisitor;
import calc.expr.Function2;
import calc.expr.Result;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class UrlEncodeFunction extends Function2 {
    
    public UrlEncodeFunction() {
        super("urlencode", 1);
    }

    @Override
    protected Result<String> invoke(ExprVisitor<Result<?>, EvalException> ev, Expr[] args) throws EvalException {
        Result<?> r0 = args[0].accept(ev);
        // Non-strings are rejected rather than converted, so urlencode(5) fails with
        // INVALID_ARGUMENT_TYPE.
        if (!(r0.value instanceof String)) {
            throw new EvalException(EvalException.ErrorKind.INVALID_ARGUMENT_TYPE);
        }
        String unencoded = (String) r0.value;
        try {
            String encoded = URLEncoder.encode(unencoded, "UTF-8");
            return new Result<>(encoded, r0.constant);
        } catch (UnsupportedEncodingException ex) {
            // shouldn't happen
            throw new IllegalStateException(ex);
        }
    }
    
}
