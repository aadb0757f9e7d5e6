package app.rule;

import androidx.annotation.Nullable;

import app.control.action.Action;
import app.control.criterion.Criterion;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.sequences.SequencesKt;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A combination of a criterion and a list of actions to perform.
 *
 * @property criterion the criterion that must be matched to run this rule
 * @property actions the list of actions that will run when this rule is executed
 */
public final class CriterionRule extends Rule {
	@Nullable
	private Criterion criterion;
	private List<Action> actions;

	/**
	 * @param id a unique identifier
	 * @param revision the rule's revision number. The first revision has value 1.
	 * @param name the user-visible name for this rule
	 * @param criterion the criterion that must be matched to run this rule
	 * @param actions the list of actions that will run when this rule is executed
	 */
	public CriterionRule(String id, int revision, String name, @Nullable Criterion criterion, List<Action> actions) {
		super(id, revision, name);
		// A rule must have a criterion and at least one action; otherwise
		// IllegalArgumentException.
		boolean valid = criterion != null && actions != null && !actions.isEmpty();
		if (!valid) {
			throw new IllegalArgumentException("Failed requirement.".toString());
		}
		this.criterion = criterion;
		this.actions = actions;
	}

	@Override
	public boolean matches(RuleContext context) throws RuleException {
		boolean matches;
		Criterion criterion = this.criterion;
		// Read into a local so one check covers the call. A missing criterion never matches.
		if (criterion != null) {
			matches = criterion.matches(context);
		} else {
			matches = false;
		}
		return matches;
	}

	@Override
	public void execute(RuleContext context, @Nullable RuleExceptionCallback ruleExceptionCallback) {
		// Returns immediately. Every call starts a new thread, so executions of the same rule can
		// overlap.
		new ActionRunner(context, ruleExceptionCallback, actions).start();
	}

	/**
	 * The criterion that will determine if the actions will run.
	 */
	@Nullable
	public Criterion getCriterion() {
		return criterion;
	}

	/**
	 * The list of actions that will be run sequentially when this rule is executed.
	 */
	public List<Action> getActions() {
		return actions;
	}

	/**
	 * Returns a copy of this rule with copies of its criterion and actions.
	 */
	@Override
	public CriterionRule copy() {
		return new CriterionRule(this);
	}

	@Override
	public String toString() {
		return "CriterionRule{" +
		"name: " + getName()
			+ ", rev: " + getRevision()
			+ ", enabled: " + isEnabled()
			+ " criterion: " + criterion
			+ ", actions: " + actions + "}";
	}

	private CriterionRule(CriterionRule other) {
		super(other);
		// Deep copy: the criterion and every action are copied, while id, revision, name and
		// enabled carry over from the base copy.
		Criterion criterion = Objects.requireNonNull(other.criterion);
		this.criterion = criterion.copy();
		// Preserves action order, which execute relies on.
		this.actions = SequencesKt.toList(SequencesKt.map(CollectionsKt.asSequence(other.actions), ActionCopier.INSTANCE));
	}

	/**
	 * Runs actions from the rule in a separate thread.
	 */
	private final class ActionRunner extends Thread {
		/**
		 * The callback may be null, in which case failures are only logged.
		 */
		private final RuleContext context;
		private final RuleExceptionCallback callback;

		/**
		 * Actions are run sequentially in a separate thread.
		 *
		 * @param callback a callback to run for errors
		 * @param actions the list of actions to run
		 */
		@SuppressWarnings("unchecked")
		public ActionRunner(RuleContext context, @Nullable RuleExceptionCallback callback, List<? extends Action> actions) {
			this.context = context;
			this.callback = callback;
			this.actions = (List<Action>) actions;
		}

		@Override
		public void run() {
			// Actions run in list order. A RuleException is logged and reported, then the next
			// action still runs. Other exceptions end the thread and skip the remaining actions.
			for (Action action : actions) {
				logger.debug("Performing action " + action);
				try {
					action.execute(context);
				} catch (RuleException e) {
					logger.error("Error while executing action " + action, e);
					if (callback != null) {
						// Failure time in milliseconds since the epoch.
						callback.onRuleFailure(CriterionRule.this, e, System.currentTimeMillis());
					}
				}
			}
		}

		private final List<Action> actions;
	}

	/**
	 * Copy any Action by calling its copy method.
	 */
	static final class ActionCopier extends Lambda<Action> implements Function1<Action, Action> {
		/**
		 * Stateless, so one shared instance serves every copy.
		 */
		public static final ActionCopier INSTANCE = new ActionCopier();

		@Override
		public final Action invoke(Action it) {
			return it.copy();
		}

		ActionCopier() {
			super(1);
		}
	}

	public static final Logger getLogger() {
		return logger;
	}

	private static final Logger logger = LoggerFactory.getLogger("CriterionRule");
}
