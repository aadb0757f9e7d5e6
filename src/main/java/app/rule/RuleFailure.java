package app.rule;

/**
 * An exception indicating that a rule failed.
 */
public final class RuleFailure extends RuleException {
	/**
	 * A RuleException, so action runners log and report it like any other failure.
	 */
	public RuleFailure(String detailMessage) {
		super(detailMessage);
	}
}
