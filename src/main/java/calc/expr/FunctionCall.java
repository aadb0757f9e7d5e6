/*
 * Node applying a Function2 to argument sub trees. The constructor checks the arguments up front,
 * the Evaluator passes them unevaluated to the function's apply, and toString renders the call as
 * name(arg, arg).
 */
package calc.expr;

/**
 * Function call expression with a list of ordered arguments.
 * 
 */
public final class FunctionCall extends Expr {
	
  public final Function2 function;
  public final Expr[] args;

  public FunctionCall(Function2 function, Expr... args) {
    // A null argument, or a count different from the arity, fails at construction; apply repeats
    // both checks when the call is evaluated.
    for (Expr arg : args) {
      if (arg == null) {
        throw new IllegalArgumentException();
      }
    }
    if (function.getArity() != args.length) {
      throw new IllegalArgumentException();
    }
    this.function = function;
    this.args = args;
  }

  @Override public <T, E extends Exception> T accept(ExprVisitor<T, E> visitor) {
    return visitor.visitCall(this);
  }

  @Override public FunctionCall copy() {
    // Only the array is copied; the argument expressions in it are shared with this node.
    return new FunctionCall(function, args.clone());
  }

  @SuppressWarnings("all")
  @Override public final String toString() {
    StringBuilder result = new StringBuilder();
    result.append(function.getName());
    result.append('(');
    boolean first = true;
    // The first flag suppresses the separator before the first argument, so a function named max
    // over 1 and x renders "max(1, x)".
    for (Expr arg : args) {
      if (!first) {
        result.append(", ");
      }
      result.append(arg.toString());
      first = false;
    }
    result.append(')');
    return result.toString();
  }

  

}
