package calc.expr;

import com.dalrovia.util.UtilityException;
import com.dalrovia.util.Literals;

/**
 * Literal expression with numeric, string or byte array values.
 *
 */
public class JavascriptConnection extends Expr {

	
  public final Object value;
  public final String text;

  public JavascriptConnection(int value) {
    this((Integer) value, String.valueOf(value));
  }
  
  /**
   * The first character picks the kind: a quote means text, $ means bytes, and anything else is
   * parsed as a number.
   */
  public static JavascriptConnection parse(String string) {
    if ((string == null) || string.isEmpty()) {
      throw new IllegalArgumentException();
    }
    if (string.charAt(0) == '\"') {
      return JavascriptConnection.parseString(string);
    }
    if (string.charAt(0) == '$') {
      return JavascriptConnection.parseByteArray(string);
    }
    return JavascriptConnection.parseNumber(string);
  }

  private static JavascriptConnection parseByteArray(String text) {
    try {
      byte[] bytes = Literals.decodeBytes(text);
      return new JavascriptConnection(bytes, text);
    } catch (UtilityException ex) {
      throw new IllegalArgumentException("Invalid byte array literal: " + text, ex);
    }
  }

  /**
   * The narrowest type wins: "42" is Integer, "3000000000" is Long, and "1.5" and "1e3" are
   * Double.
   */
  private static JavascriptConnection parseNumber(String text) {
    try {
      return new JavascriptConnection(Integer.parseInt(text), text);
    } catch (NumberFormatException ex) {
      // not an int, try long
    }
    try {
      return new JavascriptConnection(Long.parseLong(text), text);
    } catch (NumberFormatException ex) {
      // not a long, try double
    }
    try {
      // Double.parseDouble also accepts forms such as "NaN" and "Infinity".
      return new JavascriptConnection(Double.parseDouble(text), text);
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException("Invalid number literal: " + text, ex);
    }
  }

  private static JavascriptConnection parseString(String text) {
    try {
      String string = Literals.unquote(text);
      return new JavascriptConnection(string, text);
    } catch (UtilityException ex) {
      throw new IllegalArgumentException("Invalid string literal: " + text, ex);
    }
  }

  public JavascriptConnection(double value) {
    // The text has the Double.toString form, e.g. 2.0 gives "2.0".
    this((Double) value, String.format(java.util.Locale.US, "%s", value));
  }

  public JavascriptConnection(byte[] value) {
    this(value, Literals.encodeBytes(value));
  }

  public JavascriptConnection(String string) {
    this(string, Literals.quote(string));
  }

  /**
   * Text must be non-empty. The value is not checked here, and a null value fails when evaluated.
   */
  public JavascriptConnection(Object value, String text) {
    if ((text == null) || text.isEmpty()) {
      throw new IllegalArgumentException();
    }
    this.value = value;
    this.text = text;
  }

  @Override public <T, E extends Exception> T accept(ExprVisitor<T, E> visitor) {
    return visitor.visitLiteral(this);
  }

  @Override public JavascriptConnection copy() {
    return new JavascriptConnection(value, text);
  }

  @SuppressWarnings("all")
  @Override public String toString() {
    return String.valueOf(value);
  }


}
