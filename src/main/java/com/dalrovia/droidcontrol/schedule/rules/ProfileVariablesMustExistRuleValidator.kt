package com.dalrovia.droidcontrol.schedule.rules

import app.rule.CriterionRule
import app.rule.Rule
import app.control.action.Action
import app.control.action.ActionType
import app.control.action.ProfileVariableAction
import app.control.criterion.AndCriterion
import app.control.criterion.ValueCriterion
import app.control.criterion.Criterion
import app.control.criterion.CriterionType
import app.control.criterion.OrCriterion
import app.profile.variable.ProfileVariableStore
import org.slf4j.LoggerFactory

/**
 * Checks if all profile variable actions of a rule reference defined profile
 * variables.
 */
class ProfileVariablesMustExistRuleValidator
/**
 * Constructs a new validator for the specified variable store.
 *
 * @param profileVariables
 * A profile variable store.
 */
(
        private val profileVariables: ProfileVariableStore
) : RuleMatcher {


    // Used as an expression with no else branch, so every ActionType must be listed here.
    private fun isActionValid(action: Action): Boolean {
        return when (action.actionType) {
            ActionType.PUSH_BUTTON,
            ActionType.PUSH_BLINDS,
            ActionType.SET_SLIDER,
            ActionType.SET_SWITCH,
            ActionType.NOTIFICATION,
            ActionType.WAIT -> true
            // These types are cast to ProfileVariableAction, and the variable they reference
            // must be defined in the store.
            ActionType.SET_PROFILE_VARIABLE,
            ActionType.CLEAR_TIMESTAMP,
            ActionType.SAVE_TIMESTAMP -> profileVariableExists((action as ProfileVariableAction).profileVariableReference.id)
        }
    }

    private fun allCriteriaValid(criteria: List<Criterion>) = criteria.all { isCriterionValid(it) }

    private fun isCriterionValid(criterion: Criterion): Boolean {
        return when (criterion.criterionType) {
            CriterionType.SWITCH_IS,
            CriterionType.SLIDER_VALUE,
            CriterionType.VALUE_DISPLAY_VALUE,
            CriterionType.TIME,
            CriterionType.TIME_RANGE,
            CriterionType.DAY_OF_WEEK,
            CriterionType.DATE_RANGE,
            CriterionType.CALENDAR,
            CriterionType.SUNRISE_SUNSET,
            CriterionType.SUN_AZIMUTH,
            CriterionType.SUN_ELEVATION -> true
            // TIME_ELAPSED also reads a variable through its subject.
            CriterionType.TIME_ELAPSED,
            CriterionType.PROFILE_VARIABLE -> profileVariableExists((criterion as ValueCriterion).subject.id)
            // AND and OR alike need every child to be valid, because a missing variable in any
            // branch invalidates the rule. An empty list passes.
            CriterionType.AND -> return allCriteriaValid((criterion as AndCriterion).criteria)
            CriterionType.OR -> return allCriteriaValid((criterion as OrCriterion).criteria)
        }
    }

    /**
     * Returns `true` if the specified rule has a criterion and every
     * profile variable referenced by its criteria and actions exists.
     *
     * @param rule
     * A rule definition.
     * @return `true` if the rule's profile variables exist.
     */
    private fun isRuleValid(rule: CriterionRule): Boolean {
        val rootCriterion = rule.criterion
        // A CriterionRule without a root criterion is invalid.
        return (rootCriterion != null && isCriterionValid(rootCriterion)
                && rule.actions.all { action -> isActionValid(action) })
    }

    private fun profileVariableExists(id: String): Boolean {
        if (!profileVariables.containsVariable(id)) {
            // Logs each missing id, so one rule may log several times.
            LOG.error("Profile variable $id does not exist")
            return false
        }

        return true
    }

    override fun matches(rule: Rule): Boolean {
        // Rules that are not CriterionRule always match.
        return rule !is CriterionRule || isRuleValid(rule)
    }

    companion object {

        private val LOG = LoggerFactory.getLogger("ProfileVariablesMustExistRuleValidator")
    }
}
