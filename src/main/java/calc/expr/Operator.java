package calc.expr;

/**
 * Binary operators for combining {@link Expr}essions.
 *
 */
public enum Operator {

  /**
   * Number multiplication ({@code a * b}).
   */
  MULTIPLY("*", 1),
  /**
   * Number divison ({@code a / b}).
   */
  DIVIDE("/", 1),
  /**
   * Remainder of division ({@code a % b}).
   */
  MODULUS("%", 1),
  /**
   * Number addition ({@code a + b}) and string or byte array concatenation ({@code xxx + yyy} =&gt; {@code xxxyyy}).
   */
  ADD("+", 2),
  /**
   * Number subtraction ({@code a - b}).
   */
  SUBTRACT("-", 2),
  /**
   * Less than comparison ({@code a < b}).
   */
  LESS_THAN("<", 3),
  /**
   * Less than or equal comparison ({@code a <= b}).
   */
  LESS_OR_EQUAL("<=", 3),
  /**
   * Greater than comparison ({@code a > b}).
   */
  GREATER_THAN(">", 3),
  /**
   * Greater than or equal comparison ({@code a >= b}).
   */
  GREATER_OR_EQUAL(">=", 3),
  /**
   * Equality comparison ({@code a == b}).
   */
  EQUAL_TO("==", 4),
  /**
   * Inequallity comparison ({@code a != b}).
   */
  NOT_EQUAL_TO("!=", 4),
  /**
   * Logical AND  ({@code a && b}).
   */
  LOGICAL_AND("&&", 5),
  /**
   * Logical OR ({@code a || b}).
   */
  LOGICAL_OR("||", 6);

  /**
   * BinaryExpr.toString prints this with a space on each side, e.g. (a && b).
   */
  private final String symbol;

  // the precedence is not stored
  private Operator(String symbol, int precedence) {
    this.symbol = symbol;
  }

  public String getSymbol() {
    return symbol;
  }

}
