/*
 * Leaf node pairing a ready value with its display text. The Evaluator turns it into a constant
 * Result, and toString prints the text.
 */
package calc.expr;

/**
 * Expression holding a value together with its text representation.
 *
 */
public class ValueExpr extends Expr {

  public final Object value;
  public final String text;

  public ValueExpr(Object value, String text) {
    // Only the text is checked, since toString relies on it; the value is stored as given.
    if ((text == null) || text.isEmpty()) {
      throw new IllegalArgumentException();
    }
    this.value = value;
    this.text = text;
  }

  @Override public <T, E extends Exception> T accept(ExprVisitor<T, E> visitor) {
    return visitor.visitValue(this);
  }

  @Override public ValueExpr copy() {
    return new ValueExpr(value, text);
  }

  @Override public String toString() {
    return text;
  }

}
