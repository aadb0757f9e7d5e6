package app.rule;

/**
 * An exception indicating an error while running a rule or one of its actions.
 */
public class RuleException extends Exception {
	/**
	 * Caught per action by CriterionRule's runner; later actions still run.
	 */
	public RuleException(String detailMessage) {
		super(detailMessage);
	}

	public RuleException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
