/*
 * Walks an expression tree and computes a Result for it. Each static evaluate method creates one
 * Evaluator holding the resolver. Each node's accept calls back into the matching visit method,
 * and binary and unary nodes dispatch on their operator to a private helper that evaluates the sub
 * trees recursively and combines the values. A binary helper that evaluates both sides marks its
 * Result constant only when both inputs were constant. Helpers throw EvalException, which rethrow
 * passes unchanged through visitor methods that cannot declare it.
 */
package calc.expr;

import calc.expr.EvalException.ErrorKind;

/**
 * Evaluator for {@link Expr}essions.
 * 
 * <p>
 * The evaluator interprets the {@link Result} values as numbers, strings or byte arrays:
 * <ul>
 * <li>Multiplication, division, modulus, subtraction and unary minus interprets the result as numbers or boolean.
 * Boolean {@code true} is interpreted as number 1 and {@code false} as 0.</li>
 * 
 * <li>Addition concatenates text with text and byte arrays with byte arrays and adds all other values
 * as numbers. Boolean are interpreted as numbers. Mixing text or byte arrays with other value types
 * results in a {@link EvalException}.</li>
 * 
 * <li>If one side is text, comparison compares the text of both sides, where numbers are converted
 * with {@link #toText(Result)}. Byte arrays are compared bytewise, all other values as numbers
 * with boolean interpreted as numbers.</li>
 * 
 * <li>All logical operations operate on booleans. Numbers are interpreted as {@code true} unless
 *  they are {@code 0} ({@link Double#NaN} is {@code true}). Text and byte arrays result in a
 *  {@link EvalException}.</li>
 * </ul>
 *
 */
public class Evaluator implements ExprVisitor<Result<?>, EvalException> {

  /**
   * Consulted only by visitVariable, once per variable node visited; nothing is cached.
   */
  private final VariableResolver resolver;

  /**
   * Private, so instances come only from evaluate, one per evaluation.
   */
  private Evaluator(VariableResolver resolver) {
    this.resolver = resolver;
  }

  /**
   * Any number is true unless it equals zero, so 0, 0.0 and -0.0 are false and NaN is true.
   * Booleans are used as they are, and anything else, such as a String or a byte array, raises
   * TYPE_CONVERSION.
   */
  private static boolean isTruthy(Result<?> result) throws EvalException {
    Object value = result.value;
    if (value instanceof Double) {
      return !(((Double) value).doubleValue() == 0); // Double.NaN is truthy
    }
    if (value instanceof Number) {
      return !(((Number) value).doubleValue() == 0);
    }
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    throw new EvalException(ErrorKind.TYPE_CONVERSION);
  }

  /**
   * Nothing is converted here: only an actual byte array passes.
   */
  private byte[] toBytes(Result<?> result) throws EvalException {
    Object value = result.value;
    if (value instanceof byte[]) {
      return (byte[]) value;
    }
    throw new EvalException(ErrorKind.TYPE_CONVERSION);
  }

  /**
   * Integer and Long widen through doubleValue, true maps to 1.0 and false to 0.0, and any other
   * type raises TYPE_CONVERSION. Example: Long 7 gives 7.0.
   */
  private static double toDouble(Result<?> result) throws EvalException {
    Object value = result.value;
    if (value instanceof Double) {
      return (Double) value;
    }
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    if (value instanceof Boolean) {
      return ((boolean) (Boolean) value) ? 1D : 0D;
    }
    throw new EvalException(ErrorKind.TYPE_CONVERSION);
  }

  private String toText(Result<?> result) throws EvalException {
    Object value = result.value;
    if (value instanceof String) {
      return (String) value;
    }
    if (value instanceof Number) {
      return result.toString();
    }
    throw new EvalException(ErrorKind.TYPE_CONVERSION);
  }

  /**
   * The result is always a Double whatever the operand type, so negating true yields -1.0.
   */
  private Result<?> negate(UnaryExpr unary) throws EvalException {
    Result<?> operand = unary.operand.accept(this);
    double value = toDouble(operand);
    return new Result<>(-value, operand.constant);
  }

  private Result<?> add(BinaryExpr expr) throws EvalException {
    Result<?> left = expr.left.accept(this);
    Result<?> right = expr.right.accept(this);
    Object result;
    if (left.value instanceof String) {
      if (right.value instanceof String) {
        result = toText(left) + toText(right);
      } else {
        throw new EvalException(ErrorKind.TYPE_CONVERSION);
      }
    } else if (left.value instanceof byte[]) {
      result = concatBytes(toBytes(left), toBytes(right));
    } else {
      result = toDouble(left) + toDouble(right);
    }
    boolean constant = left.constant && right.constant;
    return new Result<>(result, constant);
  }

  private int compareValues(Result<?> left, Result<?> right) throws EvalException {
    // A String on either side forces text comparison; otherwise a left byte array forces bytewise
    // comparison. The rest compare through Double.compare, where NaN equals NaN and 0.0 sorts
    // above -0.0, so 0 == -0.0 evaluates to false.
    if (left.value instanceof String || right.value instanceof String) {
      return toText(left).compareTo(toText(right));
    }
    if (left.value instanceof byte[]) {
      return compareBytes(toBytes(left), toBytes(right));
    }
    return Double.compare(toDouble(left), toDouble(right));
  }

  private int compareBytes(byte[] left, byte[] right) {
    int count = Math.min(left.length, right.length);
    for (int i = 0; i < count; i++) {
      // The & 0xff makes the comparison unsigned, so 0x80 sorts after 0x01 (128 - 1 = 127). When
      // one array is a prefix of the other, the shorter one is smaller: {1, 2} against {1, 2, 3}
      // gives -1.
      int result = (left[i] & 0xff) - (right[i] & 0xff);
      if (result != 0) {
        return result;
      }
    }
    return left.length - right.length;
  }

  private byte[] concatBytes(byte[] left, byte[] right) {
    byte[] result = new byte[left.length + right.length];
    System.arraycopy(left, 0, result, 0, left.length);
    System.arraycopy(right, 0, result, left.length, right.length);
    return result;
  }

  private Result<?> divide(BinaryExpr expr) throws EvalException {
    Result<?> left = expr.left.accept(this);
    Result<?> right = expr.right.accept(this);
    // Both sides are evaluated before the check, and the right side is converted first. The check
    // catches 0.0 and -0.0 alike.
    double denominator = toDouble(right);
    if (denominator == 0) {
      throw new EvalException(ErrorKind.DIVISION_BY_ZERO);
    }
    double value = toDouble(left) / denominator;
    boolean constant = left.constant && right.constant;
    return new Result<>(value, constant);
  }

  private Result<?> equalTo(BinaryExpr expr) throws EvalException {
    Result<?> left = expr.left.accept(this);
    Result<?> right = expr.right.accept(this);
    boolean value = compareValues(left, right) == 0;
    boolean constant = left.constant && right.constant;
    return new Result<>(value, constant);
  }

  public static Result<?> evaluate(Expr expr, VariableResolver resolver) throws EvalException {
    Evaluator visitor = new Evaluator(resolver);
    return expr.accept(visitor);
  }

  public static Result<Boolean> evaluateBoolean(Expr expr, VariableResolver resolver) throws EvalException {
    Result<?> result = evaluate(expr, resolver);
    if (result.value instanceof Boolean) {
      // A Boolean result is returned as the same object through a raw cast. Any other value goes
      // through isTruthy with the constant flag kept, so 0 becomes false and a String raises
      // TYPE_CONVERSION.
      return (Result) result;
    }
    boolean value = isTruthy(result);
    return new Result<>(value, result.constant);
  }

  public static Result<Double> evaluateDouble(Expr expr, VariableResolver resolver) throws EvalException {
    Result<?> result = evaluate(expr, resolver);
    if (result.value instanceof Double) {
      // A Double is returned unchanged; otherwise Integer 5 becomes 5.0 and true becomes 1.0, with
      // the constant flag carried over.
      return (Result) result;
    }
    double value = toDouble(result);
    return new Result<>(value, result.constant);
  }

  private Result<?> greaterOrEqual(BinaryExpr expr) throws EvalException {
    Result<?> left = expr.left.accept(this);
    Result<?> right = expr.right.accept(this);
    boolean value = compareValues(left, right) >= 0;
    boolean constant = left.constant && right.constant;
    return new Result<>(value, constant);
  }

  private Result<?> greaterThan(BinaryExpr expr) throws EvalException {
    Result<?> left = expr.left.accept(this);
    Result<?> right = expr.right.accept(this);
    boolean value = compareValues(left, right) > 0;
    boolean constant = left.constant && right.constant;
    return new Result<>(value, constant);
  }

  private Result<?> lessOrEqual(BinaryExpr expr) throws EvalException {
    Result<?> left = expr.left.accept(this);
    Result<?> right = expr.right.accept(this);
    boolean value = compareValues(left, right) <= 0;
    boolean constant = left.constant && right.constant;
    return new Result<>(value, constant);
  }

  private Result<?> lessThan(BinaryExpr expr) throws EvalException {
    Result<?> left = expr.left.accept(this);
    Result<?> right = expr.right.accept(this);
    boolean value = compareValues(left, right) < 0;
    boolean constant = left.constant && right.constant;
    return new Result<>(value, constant);
  }

  private Result<?> logicalAnd(BinaryExpr expr) throws EvalException {
    Result<?> left = expr.left.accept(this);
    if (!isTruthy(left)) {
      // When the left side is false, the right sub tree is never evaluated, so its variables are
      // not resolved and its errors never surface. The constant flag then reflects the left side
      // alone: 0 && x with x unknown yields a constant false.
      return new Result<>(false, left.constant); // short circuit
    }
    Result<?> right = expr.right.accept(this);
    boolean value = isTruthy(right);
    boolean constant = left.constant && right.constant;
    return new Result<>(value, constant);
  }

  private Result<?> logicalNot(UnaryExpr unary) throws EvalException {
    Result<?> operand = unary.operand.accept(this);
    boolean value = isTruthy(operand);
    return new Result<>(!value, operand.constant);
  }

  private Result<?> logicalOr(BinaryExpr expr) throws EvalException {
    Result<?> left = expr.left.accept(this);
    if (isTruthy(left)) {
      // Mirror of logicalAnd: a truthy left side returns true without evaluating the right side.
      return new Result<>(true, left.constant); // short circuit
    }
    Result<?> right = expr.right.accept(this);
    boolean value = isTruthy(right);
    boolean constant = left.constant && right.constant;
    return new Result<>(value, constant);
  }

  private Result<?> modulo(BinaryExpr expr) throws EvalException {
    Result<?> left = expr.left.accept(this);
    Result<?> right = expr.right.accept(this);
    double denominator = toDouble(right);
    if (denominator == 0) {
      throw new EvalException(ErrorKind.MODULO_DIVISION_BY_ZERO);
    }
    // The floating remainder keeps the dividend's sign: -7 % 3 gives -1.0 and 7 % -3 gives 1.0.
    double value = toDouble(left) % denominator;
    boolean constant = left.constant && right.constant;
    return new Result<>(value, constant);
  }

  private Result<?> multiply(BinaryExpr expr) throws EvalException {
    Result<?> left = expr.left.accept(this);
    Result<?> right = expr.right.accept(this);
    double value = toDouble(left) * toDouble(right);
    boolean constant = left.constant && right.constant;
    return new Result<>(value, constant);
  }

  private Result<?> notEqual(BinaryExpr expr) throws EvalException {
    Result<?> left = expr.left.accept(this);
    Result<?> right = expr.right.accept(this);
    boolean value = compareValues(left, right) != 0;
    boolean constant = left.constant && right.constant;
    return new Result<>(value, constant);
  }

  private Result<?> subtract(BinaryExpr expr) throws EvalException {
    Result<?> left = expr.left.accept(this);
    Result<?> right = expr.right.accept(this);
    double value = toDouble(left) - toDouble(right);
    boolean constant = left.constant && right.constant;
    return new Result<>(value, constant);
  }

  @Override public Result<?> visitBinary(BinaryExpr expr) {
    try {
      // Each Operator constant has its own case; an EvalException from a helper leaves through
      // rethrow unchanged, even though this method declares no checked exception.
      switch (expr.operator) {
      case ADD:
        return add(expr);
      case SUBTRACT:
        return subtract(expr);
      case MULTIPLY:
        return multiply(expr);
      case DIVIDE:
        return divide(expr);
      case MODULUS:
        return modulo(expr);
      case LOGICAL_AND:
        return logicalAnd(expr);
      case LOGICAL_OR:
        return logicalOr(expr);
      case EQUAL_TO:
        return equalTo(expr);
      case NOT_EQUAL_TO:
        return notEqual(expr);
      case LESS_THAN:
        return lessThan(expr);
      case LESS_OR_EQUAL:
        return lessOrEqual(expr);
      case GREATER_THAN:
        return greaterThan(expr);
      case GREATER_OR_EQUAL:
        return greaterOrEqual(expr);
      }
      throw new IllegalStateException();
    } catch (EvalException ex) {
      throw rethrow(ex);
    }
  }

  @Override public Result<?> visitValue(ValueExpr expr) {
    // Values and literals always count as constant; a null value makes the Result constructor
    // throw IllegalArgumentException.
    return new Result<>(expr.value, true);
  }

  @Override public Result<?> visitCall(FunctionCall call) {
    try {
      // The function receives this evaluator and the unevaluated argument expressions, so it
      // decides which arguments to evaluate and in what order. A null return becomes
      // INVALID_RETURN_VALUE.
      Result<?> result = call.function.apply(this, call.args);
      if (result == null) {
        throw new EvalException(ErrorKind.INVALID_RETURN_VALUE);
      }
      return result;
    } catch (EvalException ex) {
      throw rethrow(ex);
    }
  }

  @Override public Result<?> visitLiteral(LiteralExpr expr) {
    return new Result<>(expr.value, true);
  }

  @Override public Result<?> visitUnary(UnaryExpr unary) {
    try {
      switch (unary.operator) {
      case LOGICAL_NOT:
        return logicalNot(unary);
      case UNARY_MINUS:
        return negate(unary);
      }
      throw new IllegalStateException();
    } catch (EvalException ex) {
      throw rethrow(ex);
    }
  }

  @Override public Result<?> visitVariable(VariableExpr variable) {
    try {
      // The resolver's Result is returned as it is, including its constant flag. A null, which
      // NO_VARIABLES returns for every name, becomes VARIABLE_RESOLUTION.
      Result<?> result = resolver.resolve(variable);
      if (result == null) {
        throw new EvalException(ErrorKind.VARIABLE_RESOLUTION);
      }
      return result;
    } catch (EvalException ex) {
      throw rethrow(ex);
    }
  }

  // throws the checked exception unchanged through visitor methods that do not declare it
  @SuppressWarnings("unchecked")
  private static <X extends Throwable> RuntimeException rethrow(Throwable thrown) throws X {
    // The cast to X is unchecked and erased, so the original exception object is thrown unchanged.
    // The RuntimeException return type lets callers write throw rethrow(ex), which the compiler
    // accepts as ending the branch, although the method never returns.
    throw (X) thrown;
  }

}
