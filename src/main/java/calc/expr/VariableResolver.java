package calc.expr;

/**
 * Interface to retrieve {@link Result} data for a given {@link VariableExpr}.
 * 
 * <p>
 * A resolver returns {@code null} for a variable it does not know, which the evaluation
 * reports as {@link EvalException} with {@link EvalException.ErrorKind#VARIABLE_RESOLUTION}.
 * The {@link #NO_VARIABLES} resolver always returns {@code null}.
 *
 */
public interface VariableResolver {

  Result<?> resolve(VariableExpr variable);

  /**
   * With this resolver, evaluation fails on the first variable it reaches.
   */
  VariableResolver NO_VARIABLES = VariableResolvers::resolve;

}
