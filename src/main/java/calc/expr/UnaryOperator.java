package calc.expr;

/**
 * Unary operators for transforming the sub {@link Expr}essions.
 *
 */
public enum UnaryOperator {

  /**
   * Logical negation of truthy value ({@code !a}).
   */
  LOGICAL_NOT("!"),
  /**
   * Arithmetic negation of number, rendered with the symbol {@code _}.
   */
  UNARY_MINUS("_");

  private final String symbol;

  private UnaryOperator(String symbol) {
    // UnaryExpr.toString prints the symbol as a prefix, e.g. _(x) for negating x.
    this.symbol = symbol;
  }

  public String getSymbol() {
    return symbol;
  }

}
