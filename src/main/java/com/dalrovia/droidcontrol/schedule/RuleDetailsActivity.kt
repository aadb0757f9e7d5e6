/*
 * Shows the details screen for one criterion rule that arrives as a JSON string in the
 * "criterionRule" intent extra. onCreate reads the active profile name from RuleManager, loads
 * that profile and parses the extra against a ControlMap of the profile. It then sets the title
 * from the rule name and hosts a RuleDetailsFragment built from the profile, the rule and
 * RuleManager.proto. Any exception along the way is logged, shown as an error dialog and closes
 * the activity, and the home button also closes it.
 */
package com.dalrovia.droidcontrol.schedule

import android.os.Bundle
import android.view.MenuItem
import app.analytics.BaseActivity
import app.profile.model.Profile
import app.rule.ControlMap
import app.rule.CriterionRule
import app.rule.Rule
import com.dalrovia.aycontrol.scheduler.R
import com.dalrovia.droidcontrol.schedule.rules.RuleManager
import com.dalrovia.util.UiUtil
import org.json.JSONObject
import org.slf4j.LoggerFactory

class RuleDetailsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_frame)

        UiUtil.showHomeButton(this)

        // With no active profile, onCreate returns here and the activity stays open with an empty
        // frame.
        val profileName = RuleManager.getActiveProfile() ?: return

        var profile: Profile
        var rule: CriterionRule

        try {
            profile = RuleManager.getProfile(profileName) ?: error("Could not load profile")

            val ruleString = intent.getStringExtra("criterionRule")
            require(!(ruleString == null || ruleString.isEmpty())) { "Rule extra not found" }

            // The cast throws for a rule of any other type, and the catch below reports that
            // failure.
            rule = (Rule.FACTORY.fromJson(JSONObject(ruleString), ControlMap(profile)) as CriterionRule)

            title = String.format(getString(R.string.format_string_rule_name), rule.name)

            setContentView(R.layout.fragment_frame);

            val fragment = RuleDetailsFragment.create(profile, rule, RuleManager.proto);
            val trx = supportFragmentManager.beginTransaction();
            trx.replace(R.id.fragment_container, fragment);
            trx.commit();

            title = String.format(getString(R.string.format_string_rule_name), rule.name);
        } catch (e: Exception) {
            logger.error("Could not deserialize rule", e)

            UiUtil.showErrorResDialog(this, R.string.error_loading_rule)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()

                true
            }

            else -> super.onOptionsItemSelected(item)

        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger("RuleDetailsActivity")
    }
}
