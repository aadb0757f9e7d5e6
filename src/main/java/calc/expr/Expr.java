package calc.expr;

/**
 * Expression tree which can be evaluated with {@link Evaluator#evaluate(Expr, VariableResolver)}.
 *
 */
public abstract class Expr {

  /**
   * Subclasses narrow the return type to their own node class.
   */
  public abstract Expr copy();

  public abstract <T, E extends Exception> T accept(ExprVisitor<T, E> visitor);

  /**
   * Abstract, so every node must provide its own rendering.
   */
  public abstract String toString();

}
