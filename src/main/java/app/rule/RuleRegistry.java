package app.rule;

import app.control.action.Action;
import app.control.criterion.Criterion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A singleton object for the serialization and creation of CriterionRule objects in and out of
 * JSON, with references to the control configs of a profile.
 */
public final class RuleRegistry extends RuleSerializer<CriterionRule> {
	/**
	 * Only instance; construction is private.
	 */
	public static final Companion Companion = new Companion();
	private static final RuleRegistry INSTANCE = new RuleRegistry();

	private RuleRegistry() {
		// Zero-arg constructor
	}

	/**
	 * Creates a CriterionRule from its JSON fields.
	 */
	@Override
	protected CriterionRule createRule(String id, int revision, String name, l.b.d obj) throws ConfigException {
		Criterion.Companion criterionParser = Criterion.Companion;
		l.b.d criterionObj = obj.g("criterion");
		// The criterion is parsed against the profile's controls, so unknown or mistyped control
		// references fail as ConfigException.
		Criterion criterion = criterionParser.parse(criterionObj, this.getControlMap());
		List<Action> actions = this.parseActions(obj);
		return new CriterionRule(id, revision, name, criterion, actions);
	}

	@Override
	protected void writeFields(CriterionRule rule, l.b.d obj) {
		// Present for every CriterionRule because its constructor rejects a null criterion.
		Criterion criterion = Objects.requireNonNull(rule.getCriterion());

		obj.B("criterion", criterion.toJson());
		this.writeActions(obj, rule.getActions());
	}

	/**
	 * Parses the actions of a rule.
	 */
	private List<Action> parseActions(l.b.d obj) throws ConfigException {
		List<Action> actions = new ArrayList<>();
		l.b.b actionList = obj.f("actions");
		// An empty "actions" array parses, but the CriterionRule constructor then throws
		// IllegalArgumentException.
		int count = actionList.e();

		for (int i = 0; i < count; ++i) {
			l.b.d actionObj = actionList.c(i);
			Action.Companion actionParser = Action.Companion;
			// Parsing actions requires a control map; without one this throws
			// NullPointerException.
			ControlMap controlMap = Objects.requireNonNull(this.getControlMap());

			actions.add(actionParser.parse(actionObj, controlMap));
		}

		return actions;
	}

	private void writeActions(l.b.d obj, List<? extends Action> actions) {
		l.b.b list = new l.b.b();
		Iterator<? extends Action> iterator = actions.iterator();

		while (iterator.hasNext()) {
			Action action = iterator.next();
			// Written in list order, so parsing restores the same action sequence.
			list.n(action.toJson());
		}

		obj.B("actions", list);
	}

	public static final class Companion {
		public final RuleRegistry getInstance() {
			return RuleRegistry.getInstance();
		}

		private Companion() {
		}
	}

	/**
	 * The singleton instance to create or parse CriterionRule instances.
	 */
	public static final RuleRegistry getInstance() {
		return INSTANCE;
	}
}
