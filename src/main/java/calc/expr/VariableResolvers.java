package calc.expr;

/**
 * Default variable resolution used by {@link VariableResolver#NO_VARIABLES}.
 *
 */
public final class VariableResolvers {
	
    // resolves no variable at all
    public static Result resolve(VariableExpr expr) {
  		// Returning null makes every variable fail with VARIABLE_RESOLUTION during evaluation.
  		return null;}
}
