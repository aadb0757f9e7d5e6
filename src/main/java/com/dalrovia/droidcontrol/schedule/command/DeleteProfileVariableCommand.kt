/*
 * Handles a command that removes one named variable from the session's current profile, refusing
 * while any rule still refers to it. execute checks for a selected profile, then for exactly one
 * argument, then for an existing variable, and then asks isVariableInUse. That check walks each
 * criterion rule's condition tree and its action list. Only when nothing matches is the variable
 * removed and OK sent. Each failed check sends one error line and returns, so one response line is
 * written per call.
 */
package com.dalrovia.droidcontrol.schedule.command

import app.rule.CriterionRule
import app.rule.Rule
import app.control.action.Action
import app.control.action.ProfileVariableAction
import app.control.criterion.AndCriterion
import app.control.criterion.ValueCriterion
import app.control.criterion.Criterion
import app.control.criterion.CriterionType
import app.control.criterion.OrCriterion
import com.dalrovia.droidcontrol.schedule.rules.RuleManager
import app.server.protocol.ResponseCode
import app.server.session.CommandHandler
import app.server.session.CommandSession
import com.dalrovia.util.UtilityException
import java.io.IOException

/**
 * Deletes a profile variable, rejecting the deletion while any rule still uses it.
 * Command: `delete variable NAME`.
 */
class DeleteProfileVariableCommand(
    private val session: ScheduleServerSession
) : CommandHandler() {

    /**
     * Only a ProfileVariableAction can name a variable, and the match is by exact id.
     */
    private fun usesVariable(name: String, action: Action): Boolean =
        action is ProfileVariableAction && action.profileVariableReference.id == name

    /**
     * Recurses through AND and OR nodes, so a variable referenced deep in a nested condition still
     * counts as used. For example, AND(TIME, OR(DAY_OF_WEEK, PROFILE_VARIABLE x)) gives true for
     * x. The types in the final branch yield false.
     */
    private fun criterionUsesVariable(name: String, criterion: Criterion): Boolean =
        when (criterion.criterionType) {
            CriterionType.AND ->
                anyCriterionUsesVariable(name, (criterion as AndCriterion).criteria)
            CriterionType.OR ->
                anyCriterionUsesVariable(name, (criterion as OrCriterion).criteria)
            // Both types name a variable as their subject, and the cast assumes both implement
            // ValueCriterion.
            CriterionType.PROFILE_VARIABLE,
            CriterionType.TIME_ELAPSED ->
                (criterion as ValueCriterion).subject.id == name
            CriterionType.TIME,
            CriterionType.TIME_RANGE,
            CriterionType.DAY_OF_WEEK,
            CriterionType.DATE_RANGE,
            CriterionType.SWITCH_IS,
            CriterionType.SLIDER_VALUE,
            CriterionType.VALUE_DISPLAY_VALUE,
            CriterionType.SUNRISE_SUNSET,
            CriterionType.SUN_AZIMUTH,
            CriterionType.SUN_ELEVATION,
            CriterionType.CALENDAR -> false
        }

    /**
     * An empty collection yields false, so an AND or OR with no children never marks the variable
     * as used.
     */
    private fun anyCriterionUsesVariable(name: String, crits: Collection<Criterion>): Boolean =
        crits.any { criterionUsesVariable(name, it) }

    /**
     * Rules that are not CriterionRule are skipped entirely. For a criterion rule, a null
     * condition is passed over, but its actions are still checked. The sequence stops at the first
     * rule that uses the name.
     */
    private fun isVariableInUse(name: String, rules: Set<Rule>): Boolean =
        rules.asSequence()
            .filter { it is CriterionRule }
            .any { rule ->
                val cond = (rule as CriterionRule).criterion
                (cond != null && criterionUsesVariable(name, cond)) ||
                    rule.actions.any { usesVariable(name, it) }
            }

    /**
     * Parameters are taken from the command text following the `delete variable` prefix.
     */
    @Throws(UtilityException::class)
    override fun splitArgs(command: String): Array<String> = parseCommandParameters(command, "delete variable")

    @Throws(IOException::class)
    override fun execute(connection: CommandSession, args: Array<String>?) {
        val profileName = session.getProfile()
        if (profileName == null) {
            connection.sendLine(ResponseCode.ERROR_NOT_ALLOWED, "Update profile first")
            return
        }
        // A null args array also fails this check, because null?.size is null and not 1.
        if (args?.size != 1) {
            connection.sendLine(
                ResponseCode.ERROR_PARAMETER_SYNTAX, "Invalid number of parameters")
            return
        }
        val name = args[0]
        val variables = RuleManager.getVariables(profileName)
        val variable = variables.findVariable(name)
        if (variable == null) {
            connection.sendLine(
                ResponseCode.ERROR_NOT_FOUND, "Profile variable does not exist: $name")
            return
        }
        // The usage check compares against the requested name, while the rejection message prints
        // the variable object found for it.
        if (isVariableInUse(name, RuleManager.getRules(profileName))) {
            connection.sendLine(
                ResponseCode.ERROR_REJECTED, "Profile variable is in use: $variable")
            return
        }
        // Removal is reached only after both the existence check and the usage check pass.
        variables.removeVariable(variable)
        connection.sendLine(ResponseCode.OK, "Profile variable deleted")
    }
}
