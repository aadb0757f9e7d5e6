/*
 * Formula error raised while turning the token sequence into an expression.
 */
package app.profile.parser;

public class ParseException2 extends FormulaException {
  public ParseException2(String msg) {
    super(msg);
  }

  public ParseException2(String msg, Throwable cause) {
    super(msg, cause);
  }
}
