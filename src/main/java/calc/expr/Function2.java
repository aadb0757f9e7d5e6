package calc.expr;

/**
 * Functions with ordered arguments indentified by name and arity (number of arguments).
 *
 */
public abstract class Function2 {

  private final String name;
  private final int arity;

  /**
   * Arity is fixed at construction; both FunctionCall and apply check the argument count against
   * it.
   */
  protected Function2(String name, int arity) {
    this.name = name;
    this.arity = arity;
  }

  /**
   * Checks the arguments against the arity and invokes {@link #invoke(ExprVisitor, Expr[])}.
   *
   * @param visitor
   *          visitor used for evaluation of arguments
   * @param args
   *          argument expressions, as many as the arity
   * @return
   *          result value and constant flag
   */

  public final Result<?> apply(ExprVisitor<Result<?>,EvalException> visitor,  Expr... args) throws EvalException {
    // The count is checked before nulls, so a wrong count reports e.g. "name: arguments=3,
    // expected=2" even when nulls are present.
    if (args.length != arity) {
      throw new IllegalArgumentException(name + ": arguments=" + args.length + ", expected=" + arity);
    }
    for (int i = 0; i < args.length; i++) {
      if (args[i] == null) {
        throw new IllegalArgumentException(name + ": argument " + i + " is null");
      }
    }
    return invoke(visitor, args);
  }

  public String getName() {
    return name;
  }

  public int getArity() {
    return arity;
  }

  @Override public String toString() {
    return name;
  }

  /**
   * Reached only through apply, so args holds exactly arity non-null entries.
   */
  protected abstract Result<?> invoke(ExprVisitor<Result<?>,EvalException> visitor, Expr[] args) throws EvalException;

}
