/*
 * Leaf node for constant values that keeps both the value and its source text. parse chooses
 * string, byte array or number handling from the first character, while the typed constructors
 * derive the text from the value. The Evaluator treats every literal as constant.
 */
package calc.expr;

import com.dalrovia.util.UtilityException;
import com.dalrovia.util.Literals;

/**
 * Literal expression with numeric, string or byte array values.
 *
 */
public class LiteralExpr extends Expr {

	
  public final Object value;
  public final String text;

  public LiteralExpr(int value) {
    this((Integer) value, String.valueOf(value));
  }
  
  public static LiteralExpr parse(String string) {
    // Null and empty input are rejected before charAt runs. A leading double quote selects string
    // parsing and a leading dollar sign selects byte array parsing; everything else must be a
    // number.
    if ((string == null) || string.isEmpty()) {
      throw new IllegalArgumentException();
    }
    if (string.charAt(0) == '\"') {
      return LiteralExpr.parseString(string);
    }
    if (string.charAt(0) == '$') {
      return LiteralExpr.parseByteArray(string);
    }
    return LiteralExpr.parseNumber(string);
  }

  private static LiteralExpr parseByteArray(String text) {
    try {
      byte[] bytes = Literals.decodeBytes(text);
      return new LiteralExpr(bytes, text);
    } catch (UtilityException ex) {
      // Helper failures become an unchecked IllegalArgumentException that keeps the original as
      // its cause.
      throw new IllegalArgumentException("Invalid byte array literal: " + text, ex);
    }
  }

  /**
   * Tries the narrowest type first: "42" becomes Integer, "3000000000" overflows int and becomes
   * Long, and "1.5" fails both and becomes Double.
   */
  private static LiteralExpr parseNumber(String text) {
    try {
      return new LiteralExpr(Integer.parseInt(text), text);
    } catch (NumberFormatException ex) {
      // not an int, try long
    }
    try {
      return new LiteralExpr(Long.parseLong(text), text);
    } catch (NumberFormatException ex) {
      // not a long, try double
    }
    try {
      return new LiteralExpr(Double.parseDouble(text), text);
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException("Invalid number literal: " + text, ex);
    }
  }

  private static LiteralExpr parseString(String text) {
    try {
      String string = Literals.unquote(text);
      return new LiteralExpr(string, text);
    } catch (UtilityException ex) {
      throw new IllegalArgumentException("Invalid string literal: " + text, ex);
    }
  }

  public LiteralExpr(double value) {
    this((Double) value, String.format(java.util.Locale.US, "%s", value));
  }

  public LiteralExpr(byte[] value) {
    this(value, Literals.encodeBytes(value));
  }

  public LiteralExpr(String string) {
    this(string, Literals.quote(string));
  }

  public LiteralExpr(Object value, String text) {
    // Text must be non-empty; the value is stored without any check.
    if ((text == null) || text.isEmpty()) {
      throw new IllegalArgumentException();
    }
    this.value = value;
    this.text = text;
  }

  @Override public <T, E extends Exception> T accept(ExprVisitor<T, E> visitor) {
    return visitor.visitLiteral(this);
  }

  @Override public LiteralExpr copy() {
    return new LiteralExpr(value, text);
  }

  @SuppressWarnings("all")
  @Override public String toString() {
    return String.valueOf(value);
  }


}
