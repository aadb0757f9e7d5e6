package app.rule;

/**
 * The type of a rule.
 */
public enum RuleType {
	/**
	 * The only type; every Rule constructor assigns it.
	 */
	CRITERION {
		@Override
		public RuleRegistry getRegistry() {
			return RuleRegistry.Companion.getInstance();
		}
	};

	/**
	 * Returns the singleton instance that serializes and deserializes rules.
	 */
	public abstract RuleSerializer<?> getRegistry();
}
