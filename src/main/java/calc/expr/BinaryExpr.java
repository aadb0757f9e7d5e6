/*
 * Immutable node joining two sub trees with an operator. accept hands it to the visitor's
 * visitBinary, copy rebuilds the whole tree below it, and toString renders it fully parenthesised.
 */
package calc.expr;

/**
 * Expression composed from two sub expressions combined with an operator.
 *
 */
public final class BinaryExpr extends Expr {

  public final Operator operator;
  public final Expr left;
  public final Expr right;

  public BinaryExpr(Operator operator, Expr left, Expr right) {
    this.operator = operator;
    this.left = left;
    this.right = right;
  }

  @Override public <T, E extends Exception> T accept(ExprVisitor<T, E> visitor) {
    return visitor.visitBinary(this);
  }

  @Override public BinaryExpr copy() {
    // Deep copy: both sub trees are copied recursively, and the operator constant is shared.
    return new BinaryExpr(operator, left.copy(), right.copy());
  }

  @SuppressWarnings("all")
  @Override public final String toString() {
    // Example: left literal 1, ADD and variable x render as "(1 + x)"; nested binary nodes add
    // their own parentheses.
    StringBuilder result = new StringBuilder();
    result.append('(');
    result.append(left);
    result.append(' ');
    result.append(operator.getSymbol());
    result.append(' ');
    result.append(right);
    result.append(')');
    return result.toString();
  }

}
