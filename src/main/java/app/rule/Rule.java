package app.rule;

import androidx.annotation.NonNull;

public abstract class Rule {

	/**
	 * Shared entry point that parses any rule through RuleSerializer.
	 */
	public static final RuleFactory FACTORY = new RuleFactory();

	public final RuleType getType() {
		return type;
	}

	public final String getId() {
		return id;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean value) {
		enabled = value;
	}

	public final String getName() {
		return name;
	}

	public final void setName(@NonNull String value) {
		// Empty names are rejected here, on renames and when copying.
		if (!(value.length() > 0)) {
			throw new IllegalStateException("Check failed.".toString());
		} else {
			name = value;
		}
	}

	/**
	 * The unique ID for this rule.
	 */
	@NonNull
	private final String id;
	private int revision;
	private String name;
	/**
	 * Defaults to false, so new rules start disabled.
	 */
	private boolean enabled;

	/**
	 * @param id a unique identifier
	 * @param revision the rule's revision number. The first revision has value 1.
	 * @param name the user-visible name for this rule
	 */
	public Rule(@NonNull String id, int revision, @NonNull String name) {
		// id and name must be non-empty and revision at least 1; otherwise
		// IllegalArgumentException.
		boolean valid = id != null && id.length() > 0 && revision >= 1 && name != null && name.length() > 0;

		if (!valid) {
			throw new IllegalArgumentException("Failed requirement.".toString());
		} else {
			// Every rule built through this constructor is of type CRITERION.
			type = RuleType.CRITERION;
			this.id = id;
			this.revision = revision;
			this.setName(name);
		}
	}

	public abstract boolean matches(@NonNull RuleContext ruleContext) throws RuleException;

	@Override
	public abstract String toString();

	public abstract void execute(@NonNull RuleContext ruleContext, @NonNull RuleExceptionCallback ruleExceptionCallback);

	private void incrementRevision() {
		this.revision += 1;
	}

	/**
	 * The current revision number of the rule.
	 */
	public final int getRevision() {
		return revision;
	}

	private final RuleType type;


	@NonNull
	protected abstract Rule copy();

	/**
	 * Copy a rule with a new revision number.
	 */
	@NonNull
	public final Rule copyWithNewRevision() {
		Rule copy = copy();
		// Only the copy changes. Example: revision 3 yields a copy at 4, and the original stays at
		// 3.
		copy.incrementRevision();
		return copy;
	}

	/**
	 * Serializes this rule to JSON.
	 */
	@NonNull
	public final org.json.JSONObject toJson() {
		return RuleSerializer.Companion.toJson(this);
	}

	/**
	 * Keeps the same id, so a copy still refers to the same rule.
	 */
	protected Rule(@NonNull Rule other) {
		type = other.type;
		id = other.id;
		revision = other.revision;
		setName(other.name);
		enabled = other.enabled;
	}

	public static final class RuleFactory {
		public final Rule fromJson(@NonNull org.json.JSONObject obj, @NonNull ControlMap context) throws ConfigException {
			return RuleSerializer.Companion.fromJson(obj, context);
		}

		private RuleFactory() {
		}
	}
}
