package app.calendar.resolve;

import calc.expr.Expr;
import calc.expr.VariableResolver;

import com.dalrovia.droidcontrol.proto.Realm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates an expression in which every variable takes the same slider percentage.
 */
public final class SliderExpressionEvaluator {
	private static final Logger LOG = LoggerFactory
			.getLogger("SliderExpressionEvaluator");

	private final Realm engine;

	/**
	 * @param engine the engine to use for evaluation
	 */
	public SliderExpressionEvaluator(Realm engine) {
		this.engine = engine;
	}

	/**
	 * Evaluate given expression.
	 *
	 * @param expression the expression to evaluate
	 * @param percentage the value given to every variable, also returned
	 *                   when the expression cannot be evaluated
	 * @return the result value
	 */
	public Object evaluate(Expr expression, double percentage) {
		Realm engine = this.engine;
		// Without an engine the percentage comes back unchanged, just as for a failed evaluation.
		if (engine == null) {
			return percentage;
		}
		Object value;
		try {
			VariableResolver resolver = new ConstantValueProvider(percentage);
			value = engine.getVariable(expression, resolver).value;
		} catch (Exception error) {
			LOG.warn("Could not evaluate expression " + expression, error);
			value = percentage;
		}
		return value;
	}
}
