/*
 * Resolves every variable to the single value given at construction, no matter which variable is
 * asked for.
 */
package app.calendar.resolve;

import calc.expr.Result;
import calc.expr.VariableExpr;
import calc.expr.VariableResolver;

/**
 * A constant variable provider.
 */
final class ConstantValueProvider implements VariableResolver {

	final double value;

	ConstantValueProvider(double value) {
		this.value = value;
	}

	@Override
	public final Result<?> resolve(VariableExpr variable) {
		return new Result<>(value, true);
	}
}
