/*
 * Checked exception for formula problems, carrying an error code field that starts as UNSPECIFIED.
 */
package app.profile.parser;

public class FormulaException extends Exception {
  private ErrorCode error_code = ErrorCode.UNSPECIFIED;

  public static enum ErrorCode {
    UNSUPPORTED_VERSION, UNSPECIFIED
  };

  public FormulaException(String msg) {
    super(msg);
  }

  public FormulaException(Throwable cause) {
    super(cause);
  }

  public FormulaException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public FormulaException(ErrorCode error_code, String msg) {
    super(msg);
  }
}
