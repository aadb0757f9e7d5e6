/*
 * Tests TokenParser on postfix formulas, with identifier tokens turned into variables by
 * VariableExpr.parse and values supplied by a resolver passed to the evaluator.
 */
package app.profile.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import calc.expr.EvalException;
import calc.expr.Evaluator;
import calc.expr.Expr;
import calc.expr.Result;
import calc.expr.VariableExpr;

public class ExpressionTest {
    private final TokenParser parser = new TokenParser(VariableExpr::parse);

    @Test
    public void postfixFormulaWithVariableAndFunctionEvaluates() throws Exception {
        Expr expr = parser.parse("addr:x 2 * 3 max{2}");

        // With x = 5: 5 * 2 = 10, then max(10, 3) = 10; with x = 1: 1 * 2 = 2, then max(2, 3) = 3.
        assertEquals(10.0, Evaluator.evaluateDouble(expr, v -> new Result<>(5, false)).value, 0.0);
        assertEquals(3.0, Evaluator.evaluateDouble(expr, v -> new Result<>(1, false)).value, 0.0);
    }

    @Test
    public void unknownVariableAndUnbalancedInputAreRejected() throws Exception {
        Expr expr = parser.parse("x 1 +");
        // Parsing succeeds; the missing variable fails only at evaluation, since NO_VARIABLES
        // resolves nothing.
        assertThrows(EvalException.class, () -> Evaluator.evaluate(expr, calc.expr.VariableResolver.NO_VARIABLES));
        // Two operands with no operator do not reduce to one expression.
        assertThrows(ParseException2.class, () -> parser.parse("1 2"));
    }
}
