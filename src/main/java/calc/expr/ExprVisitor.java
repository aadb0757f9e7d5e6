package calc.expr;

/**
 * Visitor pattern for {@link Expr}essions.
 *
 * <p>
 * {@link Evaluator} uses the visitor pattern.
 *
 * @param <T>
 *          the return type of all visitor methods
 * @param <E>
 *          the exception type of traversal
 */
public interface ExprVisitor<T, E extends Exception> {

  /**
   * No method declares E; Evaluator passes EvalException through these methods unchecked.
   */
  T visitBinary(BinaryExpr expr);

  T visitCall(FunctionCall expr);

  T visitLiteral(LiteralExpr expr);

  T visitUnary(UnaryExpr expr);

  T visitValue(ValueExpr expr);

  T visitVariable(VariableExpr expr);

}
