/*
 * Immutable node applying a unary operator to one sub tree. accept dispatches to visitUnary, copy
 * duplicates the operand tree, and toString writes the operator symbol before the parenthesised
 * operand.
 */
package calc.expr;

/**
 * Expression taking just one sub expression.
 *
 */
public final class UnaryExpr extends Expr {

  public final UnaryOperator operator;
  public final Expr operand;

  public UnaryExpr(UnaryOperator operator, Expr operand) {
    this.operator = operator;
    this.operand = operand;
  }

  @Override public <T, E extends Exception> T accept(ExprVisitor<T, E> visitor) {
    return visitor.visitUnary(this);
  }

  @Override public UnaryExpr copy() {
    return new UnaryExpr(operator, operand.copy());
  }

  @SuppressWarnings("all")
  @Override public final String toString() {
    StringBuilder result = new StringBuilder();
    // Example: UNARY_MINUS over literal 2 renders as "_(2)".
    result.append(operator.getSymbol());
    result.append('(');
    result.append(operand);
    result.append(')');
    return result.toString();
  }


}
