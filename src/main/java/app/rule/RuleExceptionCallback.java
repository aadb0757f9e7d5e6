package app.rule;

/**
 * A callback for reporting rule and action failures.
 */
public interface RuleExceptionCallback {
	/**
	 * time is in milliseconds since the epoch, as CriterionRule passes it.
	 */
	void onRuleFailure(Rule rule, RuleException e, long time);
}
