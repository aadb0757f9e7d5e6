package calc.expr;

/**
 * Base implementation for traversing {@link Expr}essions via the visitor pattern.
 * 
 * <p>
 * Default implementations are provided for all visitor methods except
 * {@link #visitVariable(VariableExpr)}. {@link #visitBinary(BinaryExpr)},
 * {@link #visitUnary(UnaryExpr)} and {@link #visitCall(FunctionCall)} visit all
 * sub expressions. {@link #visitValue(ValueExpr)} and {@link #visitLiteral(LiteralExpr)}
 * do nothing.
 * 
 * <p>
 * Subclasses can extend the traversal with custom functionality by overriding the
 * corresponding visitor methods.
 *
 * @param <T>  the return type of all visitor methods
 * @param <E>  the exception type of traversal
 */
public abstract class BaseVisitor<T, E extends Exception> implements ExprVisitor<T, E> {

  @Override public T visitBinary(BinaryExpr expr) {
    // Left is visited before right; the children's results are discarded and null is returned.
    expr.left.accept(this);
    expr.right.accept(this);
    return null;
  }

  @Override public T visitUnary(UnaryExpr expr) {
    expr.operand.accept(this);
    return null;
  }

  @Override public T visitCall(FunctionCall call) {
    // Arguments are visited in order, and their results are discarded as well.
    for (Expr arg : call.args) {
      arg.accept(this);
    }
    return null;
  }

  /**
   * Value and literal nodes have no children, so there is nothing to traverse.
   */
  @Override public T visitValue(ValueExpr expr) {
    return null;
  }

  @Override public T visitLiteral(LiteralExpr expr) {
    return null;
  }

}
