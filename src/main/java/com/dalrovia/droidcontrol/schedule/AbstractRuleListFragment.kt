package com.dalrovia.droidcontrol.schedule

import android.view.View
import android.widget.ListView
import androidx.fragment.app.ListFragment
import app.calendar.resolve.StringResolver
import app.profile.model.Profile
import app.rule.Rule
import com.dalrovia.droidcontrol.proto.Realm

/** A list of rules shown through a RuleListAdapter2; a tapped rule goes to onRuleClick. */
abstract class AbstractRuleListFragment : ListFragment() {

  abstract fun onRuleClick(rule: Rule)

  abstract fun setRealm(realm: Realm?)

  abstract fun getRealm(): Realm?

  override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
    onRuleClick(l.getItemAtPosition(position) as Rule)
  }

  fun updateRules(profile: Profile?, rules: Array<Rule>, profileVariableNameProvider: StringResolver, variableNameResolver: StringResolver?) {
    (listAdapter as RuleListAdapter2?)?.updateRules(profile, rules, profileVariableNameProvider, variableNameResolver)
  }
}
