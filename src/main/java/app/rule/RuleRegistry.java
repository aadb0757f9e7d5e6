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
	protected CriterionRule createRule(String id, int revision, String name, org.json.JSONObject obj) throws ConfigException {
		Criterion.Companion criterionParser = Criterion.Companion;
		org.json.JSONObject criterionObj = obj.getJSONObject("criterion");
		// The criterion is parsed against the profile's controls, so unknown or mistyped control
		// references fail as ConfigException.
		Criterion criterion = criterionParser.parse(criterionObj, this.getContext());
		List<Action> actions = this.parseActions(obj);
		return new CriterionRule(id, revision, name, criterion, actions);
	}

	@Override
	protected void writeSubFields(CriterionRule rule, org.json.JSONObject obj) {
		// Present for every CriterionRule because its constructor rejects a null criterion.
		Criterion criterion = Objects.requireNonNull(rule.getCriterion());

		obj.put("criterion", criterion.toJson());
		this.writeActions(obj, rule.getActions());
	}

	/**
	 * Parses the actions of a rule.
	 */
	private List<Action> parseActions(org.json.JSONObject obj) throws ConfigException {
		List<Action> actions = new ArrayList<>();
		org.json.JSONArray actionList = obj.getJSONArray("actions");
		// An empty "actions" array parses, but the CriterionRule constructor then throws
		// IllegalArgumentException.
		int count = actionList.length();

		for (int i = 0; i < count; ++i) {
			org.json.JSONObject actionObj = actionList.getJSONObject(i);
			Action.Companion actionParser = Action.Companion;
			// Parsing actions requires a control map; without one this throws
			// NullPointerException.
			ControlMap controlMap = Objects.requireNonNull(this.getContext());

			actions.add(actionParser.parse(actionObj, controlMap));
		}

		return actions;
	}

	private void writeActions(org.json.JSONObject obj, List<? extends Action> actions) {
		org.json.JSONArray list = new org.json.JSONArray();
		Iterator<? extends Action> iterator = actions.iterator();

		while (iterator.hasNext()) {
			Action action = iterator.next();
			// Written in list order, so parsing restores the same action sequence.
			list.put(action.toJson());
		}

		obj.put("actions", list);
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
