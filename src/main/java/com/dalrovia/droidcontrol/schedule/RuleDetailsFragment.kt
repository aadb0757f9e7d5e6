/*
 * Shows a rule's name, an enabled switch and text descriptions of its criteria and actions, and
 * lets the user enable or disable the rule. The arguments hold only the profile and rule ids. The
 * rule on screen comes from RuleManager scan callbacks, which the listener registered in onResume
 * posts to a handler, so setRule runs on that handler's thread. Toggling the switch saves a new
 * revision and reloads all rules, and the resulting scan redraws the view. The listener is removed
 * in onPause, and pending posts are dropped in onDestroyView.
 */
package com.dalrovia.droidcontrol.schedule

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.calendar.CalendarSources
import app.profile.model.Profile
import app.rule.CriterionRule
import app.rule.Rule
import app.rule.RuleType
import app.control.action.Action
import app.control.criterion.AndCriterion
import app.control.criterion.Criterion
import app.control.criterion.OrCriterion
import app.calendar.resolve.CalendarResolver
import app.calendar.resolve.ProfileResolver
import app.calendar.resolve.RuleDescriber
import app.profile.variable.ProfileVariableStore
import com.dalrovia.aycontrol.scheduler.R
import com.dalrovia.droidcontrol.license.LicenseManager
import com.dalrovia.droidcontrol.proto.Realm
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey
import com.dalrovia.droidcontrol.schedule.rules.RuleManager
import com.dalrovia.droidcontrol.schedule.rules.ScanListener
import com.dalrovia.util.UiUtil
import com.dalrovia.util.databinding.TextPairBinding

class RuleDetailsFragment : Fragment() {
    /**
     * The handler is created with the fragment, so posted callbacks run on the looper of the
     * thread that constructed it.
     */
    private val handler = Handler()
    /**
     * Holds the last profile and rule passed to setRule; both stay null until a scan callback
     * supplies them.
     */
    private var profile: Profile? = null
    private var rule: Rule? = null
    private val profileId: String?
        get() {
            return arguments?.getString(ARGUMENT_PROFILE_ID)
        }


    private val ruleId: String?
        get() {
            return arguments?.getString(ARGUMENT_RULE_ID)
        }

    var realm: Realm? = null

    // Refreshes the shown rule whenever the rule manager rescans the profiles
    private val rulesChangeListener =
        object : ScanListener {
            // Matches on rule id and returns null when no rule in the set has that id, which shows
            // the not-found text.
            private fun findRuleByName(rules: Set<Rule>, ruleId: String?): Rule? {
                return rules.firstOrNull { it.id == ruleId }
            }

            private fun postRule(profile: Profile?, rule: Rule?) {
                handler.post(Runnable { setRule(profile, rule) })
            }

            override fun onScanStart() {
                // Each scan start clears the shown rule until the matching profile is reported.
                postRule(null, null)
            }

            override fun onProfileScanned(
                profile: Profile?,
                rules: Set<Rule>?,
                variables: ProfileVariableStore?,
                enabled: Boolean
            ) {
                // A callback for any other profile, or one with a null rule set, posts null and
                // hides the rule details.
                if (profile != null && profile.id == profileId && rules != null) {
                    postRule(profile, findRuleByName(rules, ruleId))
                } else {
                    postRule(null, null)
                }
            }
        }

    /**
     * Inflates a title/value pair without a parent and appends it to the entries container; it
     * returns null when that container is absent.
     */
    private fun addDetailsEntry(inflater: LayoutInflater, title: Int, value: CharSequence?): Unit? {
        val binding = TextPairBinding.inflate(inflater)
        binding.firstText.setText(title)
        binding.secondText.text = value

        return requireView().findViewById<LinearLayout?>(R.id.rule_details_entries)?.addView(
            binding.rootView
        )
    }

    private fun getActionsDescription(actions: List<Action>, describer: RuleDescriber): String {
        return actions.asSequence().map { describer.describeAction(it) }.joinToString("\n")
    }

    private fun getCriteriaDescription(
        criteria: List<Criterion>,
        describer: RuleDescriber,
        operator: Int
    ): String {
        // Example: an AndCriterion holding A and B gives "A", a newline, the criterion_and text, a
        // space and then "B". Nested composite criteria are handed whole to describeCriterion.
        return criteria.joinToString(separator = "\n" + resources.getString(operator) + " ") {
            describer.describeCriterion(
                it
            )
        }
    }

    private fun getCriterionDescription(criterion: Criterion?, describer: RuleDescriber): String {
        return if (criterion is AndCriterion) {
            getCriteriaDescription(criterion.criteria, describer, R.string.criterion_and)
        } else if (criterion is OrCriterion) {
            getCriteriaDescription(criterion.criteria, describer, R.string.criterion_or)
        } else {
            // Any non-composite criterion is described directly, and a null criterion throws here.
            describer.describeCriterion(criterion!!)
        }
    }

    // Compares the enabled rules of the active profile with the license limit
    private val isMaxNumberOfRulesReached: Boolean
        get() {
            val maxRules = LicenseManager.license.schedulerNumberOfRulesPerProfile
            var rules = 0

            val profile = RuleManager.getActiveProfile()
            if (profile != null) {
                for (rule in RuleManager.getRules(profile)) {
                    if (rule.isEnabled) {
                        rules++
                    }
                }
            }
            // Example: with a limit of 3, three enabled rules give true and two give false. With
            // no active profile the result is false whatever the limit.
            return profile != null && rules >= maxRules
        }

    private fun onEnableDisableRule(enable: Boolean) {
        val profile = profile
        val rule = rule
        if (profile != null && rule != null) {
            // Disabling is always allowed, while enabling is skipped once the limit is reached.
            // Nothing is saved until scan callbacks have set both profile and rule.
            if (!enable || !isMaxNumberOfRulesReached) {
                // The rule is copied with a new revision instead of being changed in place.
                // reloadAll then rescans, so the listener redraws the view from the saved state.
                val newRule = rule.copyWithNewRevision()
                newRule.isEnabled = enable

                RuleManager.saveRule(ProfileKey(profile), newRule)
                RuleManager.reloadAll()
            }
        }
    }

    private fun setCriterionRuleDetails(profile: Profile?, rule: CriterionRule) {
        (activity)?.let { activity ->
            val inflater = LayoutInflater.from(activity)

            // profile!! relies on setRule receiving a non-null rule only together with the
            // non-null profile it was found in.
            val profileResolver: ProfileResolver =
                ProfileResolver(RuleManager.getVariables(ProfileKey(profile!!)))
            val calendarResolver = CalendarResolver(CalendarSources.getInstance())
            val describer = RuleDescriber(
                activity,
                profile,
                profileResolver,
                calendarResolver,
                realm
            )

            addDetailsEntry(
                inflater,
                R.string.rule_detail_criterion,
                getCriterionDescription(rule.criterion, describer)
            )
            addDetailsEntry(
                inflater,
                R.string.rule_detail_actions,
                getActionsDescription(rule.actions, describer)
            )
        }
    }

    /**
     * Reached only through handler posts from the scan listener.
     */
    private fun setRule(profile: Profile?, rule: Rule?) {
        this.profile = profile
        this.rule = rule

        if (rule == null) {
            requireView().findViewById<TextView?>(R.id.ruleNullTextView)?.visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout?>(R.id.ruleNotNullLayout)?.visibility =
                View.GONE
        } else {
            requireView().findViewById<TextView?>(R.id.ruleNullTextView)?.visibility =
                View.GONE
            requireView().findViewById<LinearLayout?>(R.id.ruleNotNullLayout)?.visibility =
                View.VISIBLE

            setRuleDetails(profile, rule)
        }
    }

    private fun setRuleDetails(profile: Profile?, rule: Rule) {
        requireView().findViewById<TextView?>(R.id.rule_details_name)?.text = rule.name

        // The listener is detached while isChecked is set, so showing the stored state does not
        // call onEnableDisableRule and save the rule again.
        requireView().findViewById<Switch?>(R.id.rule_details_enabled)?.setOnCheckedChangeListener(
            null
        )
        requireView().findViewById<Switch?>(R.id.rule_details_enabled)?.isChecked = rule.isEnabled
        requireView().findViewById<Switch?>(R.id.rule_details_enabled)
            ?.setOnCheckedChangeListener(enableDisableRuleListener)

        // The entries are cleared first because setRule runs again on every scan and would
        // otherwise append duplicates. Only criterion rules add entries.
        requireView().findViewById<LinearLayout?>(R.id.rule_details_entries)?.removeAllViews()
        when (rule.type) {
            RuleType.CRITERION -> setCriterionRuleDetails(profile, rule as CriterionRule)
            else -> {}
        }
    }

    private val enableDisableRuleListener: (View, Boolean) -> Unit =
        { _: View, checked: Boolean ->
            this.onEnableDisableRule(checked)
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.rule_details, container, false)
    }


    override fun onPause() {
        super.onPause()

        RuleManager.removeListener(rulesChangeListener)
    }

    override fun onDestroyView() {
        // Drops pending setRule posts, which call requireView and would throw once the view is
        // gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        requireView().findViewById<Switch>(R.id.rule_details_enabled)
            .setOnCheckedChangeListener(enableDisableRuleListener)

        // Both views start hidden until the first scan callback decides which one to show.
        requireView().findViewById<TextView>(R.id.ruleNullTextView).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ruleNotNullLayout).visibility =
            View.GONE

        // The listener is removed again in onPause, so updates arrive only while the fragment is
        // resumed.
        RuleManager.addListener(rulesChangeListener)

        val activity = activity as AppCompatActivity?
        activity?.let {
            UiUtil.showHomeButton(it)
        }
    }

    companion object {
        private const val ARGUMENT_PROFILE_ID = "profileId"
        private const val ARGUMENT_RULE_ID = "ruleId"

        /**
         * Only the ids go into the arguments, and the fragment waits for a scan to supply the live
         * profile and rule. The realm is set on the instance itself rather than in the bundle.
         */
        fun create(profile: Profile, rule: Rule, realm: Realm?): RuleDetailsFragment {
            val fragment = RuleDetailsFragment()

            val args = Bundle();
            args.putString(ARGUMENT_PROFILE_ID, profile.id)
            args.putString(ARGUMENT_RULE_ID, rule.id)
            fragment.setArguments(args)
            fragment.realm = realm
            return fragment
        }
    }
}
