/*
 * Imports a batch of rules and their profile variables into the active profile as an AsyncTask.
 * onPreExecute checks the licence rule limit on the UI thread. doInBackground merges the imported
 * variables into the profile's variable store and then saves each rule. onPostExecute passes the
 * profile's rules to the Listener and shows a result toast. When a rule's id already exists, the
 * worker thread shows ReplaceRuleDialogFragment and blocks on lock until onConfirm or onSkip
 * records the choice and notifies it; the flags overwriteChosen, skipChosen and applyToAll carry
 * that choice on to the next conflicting rule.
 */
package com.dalrovia.droidcontrol.schedule.rules

import android.content.Context
import android.os.AsyncTask
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import app.profile.model.Profile
import app.rule.CriterionRule
import app.rule.Rule
import app.control.action.Action
import app.control.action.ProfileVariableAction
import app.control.criterion.ValueCriterion
import app.control.criterion.Criterion
import app.calendar.resolve.ProfileResolver
import app.calendar.resolve.StringResolver
import app.profile.variable.ProfileVariable
import app.profile.variable.ProfileVariableAndValue
import app.profile.variable.ProfileVariableReference
import app.profile.variable.ProfileVariableStore
import com.dalrovia.aycontrol.scheduler.R
import com.dalrovia.droidcontrol.license.LicenseManager
import com.dalrovia.droidcontrol.schedule.ReplaceRuleDialogFragment
import com.dalrovia.util.UiUtil
import java.lang.ref.WeakReference
import org.slf4j.LoggerFactory

internal class ImportRulesTask(
        context: Context,
        private val fragmentManager: FragmentManager,
        private val listener: Listener,
        private val activeProfileReference: ProfileKey,
        private val rules: Collection<Rule>,
        private val profileVariableAndValues: List<ProfileVariableAndValue>
) : AsyncTask<Void, Int, Int>(), ReplaceRuleDialogFragment.ReplaceListener {

    /**
     * Held weakly so the task does not keep the Context alive; onPostExecute skips the toast when
     * it has been collected.
     */
    private val contextRef = WeakReference(context)
    /**
     * Monitor shared by importRules and the dialog callbacks: the worker waits on it, and
     * onConfirm or onSkip notify it after setting the choice flags.
     */
    private val lock = Object()
    private var overwriteChosen: Boolean = false
    private var skipChosen: Boolean = false
    private var applyToAll: Boolean = false
    /**
     * Set in onPreExecute from the rule limit check; while false, doInBackground imports nothing
     * and returns 0.
     */
    private var canImport: Boolean = false

    /**
     * Only CriterionRule instances are inspected, and any other rule type counts as resolved; only
     * a ValueCriterion root and ProfileVariableAction actions are looked up.
     */
    private fun hasUnresolvedProfileVariable(rule: Rule): Boolean {
        if (rule is CriterionRule) {
            if (criterionUsesMissingVariable(rule.criterion)) {
                return true
            }

            for (action in rule.actions) {
                if (actionUsesMissingVariable(action)) {
                    return true
                }
            }
        }

        return false
    }

    private fun actionUsesMissingVariable(action: Action): Boolean {
        if (action is ProfileVariableAction) {
            return isVariableMissing(action.profileVariableReference)
        }

        return false
    }

    private fun criterionUsesMissingVariable(criterion: Criterion?): Boolean {
        if (criterion is ValueCriterion) {
            return isVariableMissing(criterion.subject)
        }

        return false
    }

    /**
     * Reads the active profile's variable store on each call, so variables defined by
     * applyProfileVariables before importRules runs count as present.
     */
    private fun isVariableMissing(reference: ProfileVariableReference): Boolean {
        val variableId = reference.id
        val variables = RuleManager.getVariables(activeProfileReference)
        return !variables.containsVariable(variableId)
    }

    private fun countConflictingRules(): Int {
        var numberOfExistingRules = 0
        for (rule in rules) {
            if (conflictsWithExisting(rule)) {
                numberOfExistingRules++
            }
        }
        return numberOfExistingRules
    }

    /**
     * Returning false aborts the whole import. If the id is already defined, the variable is
     * accepted without change only when scope and type match. If the id is new, it is rejected
     * when a variable with the same scope and a case-insensitively equal name exists, whatever its
     * type; otherwise it is defined with the imported value.
     */
    private fun mergeVariable(profileVariables: ProfileVariableStore,
                              profileVariableAndValue: ProfileVariableAndValue, importedVariable: ProfileVariable,
                              variableId: String): Boolean {

        if (profileVariables.containsVariable(variableId)) {
            val existingVariable = profileVariables.getVariable(variableId)
            if (existingVariable == null || existingVariable.scope != importedVariable.scope
                    || existingVariable.type != importedVariable.type) {
                return false
            }
        } else {
            if (profileVariables.containsVariableIgnoreCase(importedVariable.scope, importedVariable.name, null)) {
                val existingVariable = profileVariables.findVariableIgnoreCase(importedVariable.scope,
                        importedVariable.name)

                if (existingVariable != null && existingVariable.type != importedVariable.type) {
                    return false
                } else {
                    return false
                }
            }

            profileVariables.defineVariable(importedVariable, profileVariableAndValue.value)
        }

        return true
    }

    /**
     * Stops at the first variable that fails to merge; variables defined before it stay in the
     * store, and doInBackground then imports no rules.
     */
    private fun applyProfileVariables(): Boolean {
        val profileVariables = RuleManager.getVariables(activeProfileReference)
        for (profileVariableAndValue in profileVariableAndValues) {
            val importedVariable = profileVariableAndValue.profileVariable
            val variableId = importedVariable.id
            val ok = mergeVariable(profileVariables, profileVariableAndValue, importedVariable, variableId)
            if (!ok) {
                return false
            }
        }

        return true
    }

    private fun importRules(): Int {
        val rulesAdded = ArrayList<Rule>()
        // Starts at the number of conflicting rules and is passed to each dialog before being
        // decremented, so with three conflicts the dialogs receive 3, 2 and 1.
        var conflictingRules = countConflictingRules()
        for (rule in rules) {
            if (hasUnresolvedProfileVariable(rule)) {
                logger.error("Rule " + rule.name + " contained an unresolved profile variable, skipping...")
                continue
            }

            if (conflictsWithExisting(rule)) {
                synchronized(lock) {
                    logger.trace("Handling rule conflict for rule " + rule.name)
                    // Overwrite plus apply-to-all replaces each later conflicting rule without
                    // asking; skip plus apply-to-all matches neither branch and drops the rule
                    // silently; any other state asks again.
                    if (overwriteChosen && applyToAll) {
                        val ok = overwriteAndImport(rule)
                        if (ok) {
                            rulesAdded.add(rule)
                        }
                    } else if (!skipChosen || !applyToAll) {
                        ReplaceRuleDialogFragment.Companion
                                .newInstance(this, rule.name, conflictingRules--)
                                .show(fragmentManager, "replaceRuleDialogFragment")

                        try {
                            // wait releases lock so the dialog callback can enter its synchronized
                            // block; the worker resumes after notify and reads the flags just set.
                            lock.wait()
                        } catch (ie: InterruptedException) {
                            // ignored
                        }

                        // When the user skipped, the rule is neither deleted nor saved and is not
                        // counted.
                        if (overwriteChosen) {
                            val ok = overwriteAndImport(rule)
                            if (ok) {
                                rulesAdded.add(rule)
                            }
                        }
                    }
                }
            } else {
                val ok = RuleManager.saveRule(activeProfileReference, rule)
                if (ok) {
                    rulesAdded.add(rule)
                }
            }
        }

        // Counts only rules whose save reported success; onPostExecute and the toast use this as
        // the result.
        return rulesAdded.size
    }

    /**
     * Rules that replace existing ones do not raise the total. Example: 8 existing and 5 imported,
     * 2 of them conflicting, gives 8 + 5 - 2 = 11, which is allowed when the licence permits at
     * least 11 rules per profile.
     */
    private fun isWithinRuleLimit(): Boolean = RuleManager.getRules(activeProfileReference).size +
            rules.size - countConflictingRules() <= LicenseManager.license.schedulerNumberOfRulesPerProfile

    /**
     * Deletes the existing rule with the same id, passing its current state, before saving the
     * imported one; the return value reflects only the save.
     */
    private fun overwriteAndImport(rule: Rule): Boolean {
        val ruleId = rule.id
        val state = RuleManager.getRuleState(activeProfileReference, ruleId)
        RuleManager.deleteRule(activeProfileReference, ruleId, state)
        return RuleManager.saveRule(activeProfileReference, rule)
    }

    private fun conflictsWithExisting(rule: Rule): Boolean {
        val ruleId = rule.id
        val existingRuleState = RuleManager.getRuleState(activeProfileReference, ruleId)
        // A state of zero or more from RuleManager is treated as an existing rule with this id.
        return existingRuleState >= 0
    }

    /**
     * Shows a toast indicating how many rules were imported.
     */
    private fun showResultToast(result: Int?, context: Context) {

        if (result != null && result > 0) {
            // The count both selects the plural form and fills the format argument; the string is
            // then formatted once more with the same count.
            val string = context.resources.getQuantityString(R.plurals.import_rules_success_format_string, result, result)
            val str = java.lang.String.format(string, result)
            UiUtil.showToast(context, str, Toast.LENGTH_LONG)
        } else {
            val string = context.getString(R.string.import_rules_no_rules_imported)
            UiUtil.showToast(context, string, Toast.LENGTH_SHORT)
        }
    }

    override fun onConfirm(applyToAll: Boolean) {
        synchronized(lock) {
            overwriteChosen = true
            skipChosen = false
            this.applyToAll = applyToAll
            lock.notify()
        }
    }

    override fun onSkip(applyToAll: Boolean) {
        synchronized(lock) {
            skipChosen = true
            overwriteChosen = false
            this.applyToAll = applyToAll
            lock.notify()
        }
    }

    override fun doInBackground(vararg params: Void): Int {
        logger.debug("Importing " + rules.size + " rules...")

        // Clears the choice flags before the first conflict, so no rule is overwritten or skipped
        // without a dialog.
        overwriteChosen = false
        skipChosen = false
        applyToAll = false

        if (canImport && applyProfileVariables()) {
            return importRules()
        }

        return 0
    }

    override fun onPostExecute(result: Int?) {
        // The listener receives the profile's whole rule list after the import, not only the new
        // rules, with a resolver over its current variables; oldVariables is passed as null.
        if (result != null && result > 0) {
            val profile = RuleManager.getProfile(activeProfileReference)

            if (profile == null) {
                logger.warn("onPostExecute: Profile is null!")
                // Returning here also skips the result toast.
                return
            }

            val rules = RuleManager.getRules(activeProfileReference)
            val variables = RuleManager.getVariables(activeProfileReference)
            val variableStringResolver = ProfileResolver(variables)

            listener.onRulesImported(profile, rules.toTypedArray(), variableStringResolver, null)
        }

        // The toast is shown for a zero or null result too, using the no-rules-imported message.
        val context = contextRef.get()
        if (context != null) {
            showResultToast(result, context)
        }

        super.onPostExecute(result)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        // Runs on the UI thread before doInBackground, so canImport is set before the worker reads
        // it.
        canImport = isWithinRuleLimit()
        if (!canImport) {
            listener.onLicenseLimitExceeded()
        }
    }

    interface Listener {
        fun onRulesImported(profile: Profile, rules: Array<Rule>, variables: StringResolver, oldVariables: StringResolver?)
        fun onLicenseLimitExceeded()
    } // Listener

    companion object {
        private val logger = LoggerFactory.getLogger("ImportRulesAsyncTask")
    }
}
