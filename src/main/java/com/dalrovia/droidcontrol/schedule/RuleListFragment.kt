/*
 * Shows the active profile's rules and an on/off switch for the scheduler service, and reflects
 * status updates that may arrive from other threads. Rule data arrives through
 * rulesChangeListener, which is registered with RuleManager in onResume and removed in onPause,
 * and each update is posted through the Handler before it reaches updateRules. setRealm builds a
 * new RuleListAdapter with this fragment as its delete listener and at once replays the active
 * profile's rules through that same listener. Touching the switch never flips it directly; its
 * checked state changes only through setStatus, and a touch either opens the turn-off dialog or
 * starts the service.
 */
package com.dalrovia.droidcontrol.schedule

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.dalrovia.aycontrol.scheduler.R
import com.dalrovia.droidcontrol.proto.Realm
import com.dalrovia.droidcontrol.schedule.preferences.Settings2
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey
import com.dalrovia.droidcontrol.schedule.rules.RuleManager
import com.dalrovia.droidcontrol.schedule.rules.ScanListener
import com.dalrovia.droidcontrol.schedule.rules.SchedulerException
import com.dalrovia.util.UiUtil
import app.analytics.AppContext
import app.calendar.CalendarSources
import app.calendar.resolve.CalendarResolver
import app.calendar.resolve.DefaultResolver
import app.calendar.resolve.ProfileResolver
import app.calendar.resolve.StringResolver
import app.connection.NetUtil
import app.profile.model.Profile
import app.profile.variable.ProfileVariableStore
import app.rule.Rule
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** The main rule list UI controlling EcoButler state and allowing user to turn it on and off */
class RuleListFragment : AbstractRuleListFragment(), RuleListAdapter.DeleteRuleListener {

  /**
   * Bound to the looper of the thread that creates the fragment; postRulesUpdate uses it to move
   * scan callbacks onto that thread.
   */
  private val handler = Handler()
  private var realm: Realm? = null

  override fun onAttach(context: Context) {
    super.onAttach(context)
    val mainActivity: MainActivity? = activity as MainActivity?
    if (mainActivity != null) {
      mainActivity.updateStatus()
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    // Inflate the layout for this fragment
    val rootView: View = inflater.inflate(R.layout.rule_list, container, false)
    return rootView
  }

  override fun onPause() {
    super.onPause()
    // Pairs with addListener in onResume, so a paused fragment gets no scan callbacks.
    RuleManager.removeListener(rulesChangeListener)
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onResume() {
    super.onResume()
    val switch: Switch = requireView().findViewById(R.id.onOffButton)
    // Returning true for every event consumes the touch, so the Switch never toggles itself. On
    // ACTION_UP, a checked switch (scheduler on) asks to confirm turning off, and an unchecked one
    // starts the scheduler.
    switch.setOnTouchListener { _, event ->
      if (event.action == MotionEvent.ACTION_UP) {
        val isChecked: Boolean = requireView().findViewById<Switch>(R.id.onOffButton).isChecked
        if (isChecked) {
          showTurnOffConfirmationDialog()
        } else {
          onSchedulerTurnedOn()
        }
      }
      true
    }
    // If registration throws, the switch handler is already in place but no rule updates will
    // arrive until the next successful onResume.
    try {
      RuleManager.addListener(rulesChangeListener)
    } catch (e: SchedulerException) {
      val activity = activity
      if (isAdded && activity != null) {
        UiUtil.showWarning(activity, activity.getString(R.string.error_profile_not_loaded))
      } else {
        logger.warn("onResume: Activity is null!")
      }
    }
  }

  override fun onRuleClick(rule: Rule) {
    val activity = activity
    if (activity != null) {
      (activity as RuleListener).onRuleUpdated(rule)
      activity.supportFragmentManager.saveFragmentInstanceState(this)
    }
  }

  /**
   * Blocks further touches while a connection is in progress; setStatus turns the switch back on.
   */
  fun setConnecting() {
    if (isAdded()) {
      val switch: Switch = requireView().findViewById(R.id.onOffButton)
      switch.isEnabled = false
    }
  }

  override fun setRealm(realm: Realm?) {
    val currentRealm: Realm? = getRealm()
    // An identity check: passing the same Realm instance again keeps the current adapter. Because
    // a null current realm never matches, calling setRealm(null) twice rebuilds the adapter both
    // times.
    if (currentRealm != null && currentRealm === realm) {
      return
    }
    this.realm = realm
    val profileManager: RuleManager = RuleManager
    val activeProfile: ProfileKey? = profileManager.getActiveProfile()
    // Falls back to the application context when detached, so the adapter can be built before the
    // fragment is attached.
    val availableContext: Context = getAvailableContext()
    this.setListAdapter(RuleListAdapter(availableContext, this, realm))
    // With no active profile, the new adapter stays empty until a scan callback arrives.
    if (activeProfile != null) {
      this.triggerRulesChanged(profileManager, activeProfile)
    } else {
      logger.debug("No profile active!")
    }
  }

  /**
   * Safe to call from any thread, because the work hops to the UI thread. It also re-enables the
   * switch, undoing setConnecting, onSchedulerTurnedOn and onTurnOffConfirmed.
   */
  fun setStatus(isOn: Boolean, message: String, isError: Boolean) {
    logger.debug("setStatus() called with: isOn = $isOn, message = $message, isError = $isError")
    val activity: Activity? = activity
    if (isAdded && activity != null) {
      activity.runOnUiThread(object : Runnable {
        public override fun run() {
          // Posted from another thread, it may run after the view was destroyed.
          if (getView() == null) return
          val switch: Switch = requireView().findViewById(R.id.onOffButton)
          switch.isChecked = isOn
          val enabledSwitch: Switch = requireView().findViewById(R.id.onOffButton)
          enabledSwitch.isEnabled = true
          // Already on the UI thread here, so the runOnUiThread inside setStatusMessage runs at
          // once rather than being queued.
          setStatusMessage(message, isError)
        }
      })
    } else {
      logger.warn("setStatus: Activity is null!")
    }
  }

  /**
   * The message is never shown as an error. When the fragment is not attached, the status is
   * dropped.
   */
  fun setStatus(isOn: Boolean, messageResId: Int) {
    if (isAdded()) {
      val message: String = getString(messageResId)
      setStatus(isOn, message, false)
    }
  }

  /**
   * requireView throws when the fragment has no view, so this must be read only while the view
   * exists. An empty string and a missing TextView both give null.
   */
  val statusMessage: String?
    get() {
      val message: TextView? = requireView().findViewById(R.id.connectionStatusTextView)
      val text: String? = message?.text?.toString()
      return if (text != null && text.length != 0) {
        text
      } else {
        null
      }
    }

  override fun getRealm(): Realm? {
    return realm
  }

  private fun getAvailableContext(): Context {
    return activity ?: AppContext.getContext()
  }

  /**
   * The setting and the service start come before the network check. When offline, the service is
   * still started, but the toast is skipped and the switch stays enabled.
   */
  private fun onSchedulerTurnedOn() {
    if (!isAdded()) {
      logger.warn("RuleListFragment is not added")
      return
    }
    val mainActivity: MainActivity? = activity as MainActivity?
    Settings2.Companion.setTurnedOn(true)
    if (mainActivity != null) {
      mainActivity.startScheduleService()
    }
    if (!NetUtil.INSTANCE.isOnline) {
      logger.warn("Can't start EcoButler, no active network connection!")
      return
    }
    if (mainActivity != null) {
      UiUtil.showToastResource(mainActivity, R.string.toast_start_ecobutler,
          Toast.LENGTH_LONG)
    }
    val switch: Switch = requireView().findViewById(R.id.onOffButton)
    switch.isEnabled = false
  }

  /**
   * The switch stays disabled until setStatus re-enables it. setShutdownByUser is set before the
   * service call, and turnedOn is cleared after it.
   */
  private fun onTurnOffConfirmed() {
    val mainActivity: MainActivity? = activity as MainActivity?
    if (mainActivity == null) {
      logger.warn("Activity is null")
      return
    }
    UiUtil.showToastResource(mainActivity, R.string.toast_stop_ecobutler,
        Toast.LENGTH_LONG)
    Settings2.Companion.setShutdownByUser(true)
    val switch: Switch = requireView().findViewById(R.id.onOffButton)
    switch.isEnabled = false
    mainActivity.startBackgroundService()
    Settings2.Companion.setTurnedOn(false)
  }

  /**
   * isError picks between the error and normal text colours. The text and colour are applied
   * together in one UI-thread run.
   */
  private fun setStatusMessage(message: String, isError: Boolean) {
    val activity: Activity? = activity
    if (isAdded() && activity != null) {
      activity.runOnUiThread(object : Runnable {
        public override fun run() {
          if (getView() == null) return
          val view: TextView = requireView().findViewById(R.id.connectionStatusTextView)
          view.text = message
          val textColor: Int
          if (isError) {
            textColor = ContextCompat.getColor(activity, R.color.ecobutler_text_error)
          } else {
            textColor = ContextCompat.getColor(activity, R.color.ecobutler_text_normal)
          }
          val textView: TextView = requireView().findViewById(R.id.connectionStatusTextView)
          textView.setTextColor(textColor)
        }
      })
    } else {
      logger.warn("setStatusMessage: Activity is null!")
    }
  }

  /**
   * Only the positive button acts; the negative listener is null, so cancel leaves the scheduler
   * state unchanged.
   */
  private fun showTurnOffConfirmationDialog() {
    UiUtil.showConfirmDialogRes(getActivity(), R.string.title_stop_ecobutler_dialog,
        R.string.message_stop_ecobutler_dialog, R.string.stop,
        R.string.cancel, object : DialogInterface.OnClickListener {
      override fun onClick(dialog: DialogInterface?, which: Int) {
        onTurnOffConfirmed()
      }
    }, null)
  }

  private val rulesChangeListener: ScanListener = object : ScanListener {

    // Clears the list while a scan runs, using a null profile, the shared empty array and the
    // default resolver.
    override fun onScanStart() {
      postRulesUpdate(null, EMPTY_RULES, DefaultResolver.instance())
    }

    override fun onProfileScanned(profile: Profile?, rules: Set<Rule>?,
        variables: ProfileVariableStore?, fromScan: Boolean) {
      logger.trace("onRulesChanged with profile " + profile + ", realm " + getRealm())
      // Null rules become an empty array. The profile's variables feed a ProfileResolver used to
      // resolve rule text.
      val ruleArray: Array<Rule> = rules?.toTypedArray() ?: emptyArray()
      val resolver: ProfileResolver = ProfileResolver(variables)
      postRulesUpdate(profile, ruleArray, resolver)
    }

    // Two resolvers reach updateRules: the one passed in, and a display resolver chosen when the
    // task runs. A null profile gets the default resolver; any other profile gets a
    // calendar-backed one.
    private fun postRulesUpdate(profile: Profile?, rules: Array<Rule>, resolver: StringResolver) {
      val event: Runnable = object : Runnable {
        public override fun run() {
          if (isAdded()) {
            var displayResolver: StringResolver? = null
            if (profile == null) {
              displayResolver = DefaultResolver.instance()
            } else {
              displayResolver = CalendarResolver(CalendarSources.getInstance())
            }
            // A null profile (as from onRulesCleared) shows the empty list it comes with.
            updateRules(profile, rules, resolver, displayResolver)
          } else {
            logger.warn("RuleListFragment is not added")
          }
        }
      }
      // isAdded is checked again when the posted task runs, because the fragment may detach in
      // between. The options menu refresh below runs at once on the calling thread, before the
      // posted update.
      handler.post(event)
      val activity = activity
      if (isAdded() && activity != null) {
        (activity as MainActivity).refreshOptionsMenu()
      }
    }
  }

  /**
   * Called by the adapter after the user confirms and the row is already removed. The rule is
   * deleted by id and revision. Whether or not that succeeds, an empty rule set then triggers
   * markDirty, clearProfileCache, consumeDirty and updateProfile(null, true), in that order. With
   * no active profile, nothing is deleted.
   */
  override fun deleteRule(rule: Rule) {
    val profileManager: RuleManager = RuleManager
    val activeProfile: ProfileKey? = profileManager.getActiveProfile()
    if (activeProfile != null) {
      if (profileManager.deleteRule(activeProfile, rule.getId(), rule.getRevision())) {
        profileManager.reloadAll()
        logger.debug("Deleted rule " + rule)
      } else {
        logger.warn("Failed to delete rule " + rule)
      }
      if (profileManager.getRules(activeProfile).isEmpty()) {
        profileManager.markDirty()
        profileManager.clearProfileCache()
        profileManager.consumeDirty()
        profileManager.updateProfile(null, true)
      }
    }
  }

  /**
   * Replays stored profile data through the scan listener with fromScan false, so it takes the
   * same posting path as a real scan.
   */
  private fun triggerRulesChanged(profileManager: RuleManager, activeProfile: ProfileKey) {
    val profile: Profile? = profileManager.getProfile(activeProfile)
    val rules: Set<Rule>? = profileManager.getRules(activeProfile)
    val variables: ProfileVariableStore? = profileManager.getVariables(activeProfile)
    rulesChangeListener.onProfileScanned(profile, rules, variables, false)
  }

  companion object {
    private val logger: Logger = LoggerFactory.getLogger("RuleListFragment")
    /**
     * Shared by every onScanStart call, so no new array is allocated each time a scan begins.
     */
    private val EMPTY_RULES: Array<Rule> = emptyArray()
  }
}
