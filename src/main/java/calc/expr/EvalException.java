package calc.expr;

/**
 * Error during evaluation of an {@link Expr}.
 *
 */
public class EvalException extends Exception {

  /**
   * The exception message is the kind's name, e.g. DIVISION_BY_ZERO.
   */
  public enum ErrorKind {
    VARIABLE_RESOLUTION, TYPE_CONVERSION, DIVISION_BY_ZERO, MODULO_DIVISION_BY_ZERO, INVALID_RETURN_VALUE, INVALID_ARGUMENT_TYPE
  };

  public EvalException(ErrorKind errorKind) {
    super(errorKind.name());
  }

}
