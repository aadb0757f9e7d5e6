/*
 * Runs the automation engine on its own background HandlerThread: rule scans, meaningful control
 * state changes, variable changes and a once-a-minute tick all become messages that
 * SchedulerHandler passes back into the Scheduler while it is running. A scan result activates a
 * profile, creating a Realm for it, wrapping its stateful controls and starting periodic reads of
 * its rule addresses. Later messages build a ScheduleContext from that Realm and re-evaluate the
 * tracked rules, executing those that have just turned active. After each pass, one extra run is
 * queued when a criterion of a tracked rule changes within two minutes. Outside callers can write
 * switch and address values through the active Realm, and stop tears down the profile state, the
 * receiver and then the thread.
 */
package com.dalrovia.droidcontrol.schedule.service

import android.os.Build
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import app.analytics.AppContext
import app.calendar.CalendarSources
import app.control.binding.ControlState
import app.control.binding.ControlStateListener
import app.control.criterion.LocationProvider
import app.control.criterion.Criterion
import app.handler.WeakReferenceHandler
import app.profile.model.ActionList
import app.profile.model.ByteArrayDatapoint
import app.profile.model.CommandDatapoint
import app.profile.model.Datapoint
import app.profile.model.JavascriptAddress
import app.profile.model.Profile
import calc.expr.Expr
import calc.expr.LiteralExpr
import app.profile.variable.ProfileVariable
import app.profile.variable.ProfileVariableStore
import app.rule.CriterionRule
import app.rule.Rule
import app.rule.RuleContext
import app.rule.RuleException
import app.rule.RuleExceptionCallback
import knx.protocol.DatapointType
import com.dalrovia.droidcontrol.config.control.SwitchConfig
import com.dalrovia.droidcontrol.proto.Realm
import com.dalrovia.droidcontrol.proto.RealmManager
import com.dalrovia.droidcontrol.schedule.preferences.Settings2
import com.dalrovia.droidcontrol.schedule.rules.ProfileActionReceiver
import com.dalrovia.droidcontrol.schedule.rules.RuleManager
import com.dalrovia.droidcontrol.schedule.rules.RulesScanner
import com.dalrovia.droidcontrol.schedule.rules.ScanListener
import com.dalrovia.util.MemoryUtil
import com.dalrovia.util.astro.Location2
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

/**
 * Center of automation engine<br>
 * Loads active profile, executes rules.<br>
 *
 */
class Scheduler(private val callback: RealmHandler?) {
    /**
     * Created in the constructor and quit in stop; handler is bound to its looper, so every queued
     * message is handled on this one thread.
     */
    private var handlerThread: HandlerThread? = null
    private var handler: SchedulerHandler? = null
    /**
     * Guards unregisterReceiver; receiver stays uninitialized while external access is disabled,
     * so it must only be touched when this flag is true.
     */
    private var receiverRegistered = false
    private lateinit var receiver: ProfileActionReceiver
    /**
     * Set only by activateProfile and cleared by cleanup; stopPeriodicReads and profileAddresses
     * both read it.
     */
    private var profile: Profile? = null
    /**
     * Null when no profile is active or createRealm returned null; then createRuleContext yields
     * null and rule passes are skipped.
     */
    private var realm: Realm? = null
    /**
     * Written by start and stop and read on the handler thread in onTargetMessage; volatile makes
     * the write visible there.
     */
    @Volatile
    private var running = false
    /**
     * The counter is shared by all instances, so each Scheduler gets its own number for its logger
     * name and toString.
     */
    private val instanceNumber = instanceCounter.incrementAndGet()
    private val logger = LoggerFactory.getLogger("$CLASS_NAME-$instanceNumber")
    /**
     * Last seen revision per rule id, filled by recordRuleVersion and never cleared by cleanup, so
     * a rescan treats a rule as changed only when it is new or its revision rose.
     */
    private val ruleVersions = HashMap<String?, Int>()
    /**
     * Passed to every Rule.execute call; on a rule failure it sends onRuleEnd with the exception
     * to each registered ScheduleListener.
     */
    private val ruleEventListener: RuleExceptionCallback = object : RuleExceptionCallback {
        override fun onRuleFailure(rule: Rule, exception: RuleException, timestamp: Long) {
            for (l in ruleListeners) {
                l.onRuleEnd(timestamp, rule, exception)
            }
        }
    }

    /** Listener for RULE scanner */
    private val realmListener: ScanListener = object : ScanListener {
        override fun onScanStart() {
            // A scan start clears all profile state through onDeactivateRules on the handler
            // thread, ahead of the scan result that follows.
            handler?.sendEmptyMessage(MSG_DEACTIVATE_RULES)
        }

        override fun onProfileScanned(
            profile: Profile?,
            rules: Set<Rule>?,
            variables: ProfileVariableStore?,
            fromUser: Boolean
        ) {
            // The result is bundled into a ChangedRules and handled by onRulesChanged on the
            // handler thread; once stop has nulled the handler, the result is dropped.
            handler?.let {
                it.sendMessage(
                    it.obtainMessage(
                        MSG_REALMS_CHANGED,
                        ChangedRules(profile, rules, variables, fromUser)
                    )
                )
            }
        }
    }
    private val variableListener: ProfileVariableStore.Listener = object : ProfileVariableStore.Listener {
        override fun onVariableRemoved(profileVariable: ProfileVariable) {}

        override fun onValueChanged(profileVariable: ProfileVariable, oldValue: Any?, newValue: Any?) {
            logger.debug("Value of variable $profileVariable changed from: $oldValue to: $newValue")
            // Removing the pending message before sending again debounces bursts: several changes
            // within 100 ms lead to one rule pass, 100 ms after the last change.
            handler?.removeMessages(MSG_ONDATAUPDATE)
            handler?.sendEmptyMessageDelayed(MSG_ONDATAUPDATE, 100)
        }

        override fun onVariableRenamed(
            oldProfileVariable: ProfileVariable,
            newProfileVariable: ProfileVariable,
            value: Any?
        ) {}
    }
    /**
     * Maps control id to its wrapped state; filled in activateProfile and handed to each
     * ScheduleContext so criteria can read control states.
     */
    private val controlStates  = HashMap<String?, ControlState<*>>()
    /**
     * Rules of the active profile with a per-rule active flag; collectChangedRules compares the
     * flag before and after matching to find rules that just turned active.
     */
    private val activeRules = ActiveRuleSet()
    /**
     * Never null: noOp stands in when no store is given, so the listener calls in setVariables and
     * cleanup need no null checks.
     */
    private var variables: ProfileVariableStore = ProfileVariableStore.noOp

    /** Listener for status of stateful controls, e.g. switches */
    private val controlStateListener  = object : ControlStateListener {
        override fun onStateChanged(
            controlState: ControlState<*>,
            isMeaningfulChange: Boolean
        ) {
            // Each meaningful change sends its own message, unlike variable changes, which are
            // debounced.
            if (isMeaningfulChange) {
                handler?.let {
                    it.sendMessage(
                        it.obtainMessage(
                            MSG_CONTROLSTATE_UPDATED,
                            controlState
                        )
                    )
                }
            }
        }

        override fun toString(): String {
            return "$CLASS_NAME\$ControlStateListener{" +
                    "instanceNumber=" + instanceNumber +
                    '}'
        }
    }
    /**
     * Receives onRuleStart before each execution in applyRules and onRuleEnd through
     * ruleEventListener when a rule fails.
     */
    private val ruleListeners: ArrayList<ScheduleListener> = ArrayList<ScheduleListener>()

    init {
        logger.debug("Creating Scheduler")
        // The thread and receiver exist from construction on. Rules only arrive after start
        // registers the scan listener.
        startThread()
        registerReceiver()
    }

    /**
     * The timestamp is taken once, so every rule of one pass is reported with the same start time.
     */
    private fun applyRules(rules: Set<Rule>, context: RuleContext) {
        val t = context.calendar.timeInMillis
        for (r in rules) {
            logger.debug("Processing rule $r...")
            for (l in ruleListeners) {
                l.onRuleStart(t, r)
            }
            r.execute(context, ruleEventListener)
        }
    }

    /**
     * Synchronized on the same monitor as processRule, activateProfile, cleanup and
     * onRulesChanged, so a rule pass never overlaps profile activation or teardown.
     */
    @Synchronized
    private fun processRules() {
        logger.trace("processRules()")
        MemoryUtil.INSTANCE.logMemoryUsage()
        val context = createRuleContext()
        if (context != null) {
            // Check which rules became active and apply them
            val newActive = collectChangedRules(context)
            // newActive holds only rules that turned from inactive to active; checkRules matches
            // them again against the same context and its result replaces the flag just set,
            // without the isEnabled check.
            checkRules(newActive, context)
            applyRules(newActive, context)
            // Runs after the rules so the extra run is computed from the flags of this pass.
            scheduleSystole(context)
        } else {
            logger.warn("Realm is null, not processing rules")
        }
    }

    private fun stopThread() {
        if (handlerThread != null) {
			// quitSafely, available from API 18, lets messages already due be handled before the
			// looper stops; quit on older versions drops all pending messages.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				handlerThread!!.quitSafely()
			}
            else {
				handlerThread!!.quit()
			}
        }
        handlerThread = null
    }

    private fun readAddresses(addresses: Set<Datapoint>) {
        if (realm != null) {
            realm!!.readAddresses(addresses)
        }
    }

    private fun registerReceiver() {
        // The setting is read only at call time; refreshReceiver brings registration in line with
        // later changes.
        if (Settings2.Companion.isExternalAccessEnabled) {
            receiver = ProfileActionReceiver(this)
            AppContext.getContext().registerReceiver(receiver, receiver.filter)
            receiverRegistered = true
            logger.trace("Successfully registered IntentBroadcastReceiver")
        }
    }

    /**
     * Removes only the rule-pass triggers; queued MSG_REALMS_CHANGED and MSG_DEACTIVATE_RULES
     * stay, and removing MSG_ONMINUTEUPDATE stops the minute chain until onRulesChanged restarts
     * it.
     */
    private fun clearMessages() {
        handler?.removeMessages(MSG_CONTROLSTATE_UPDATED)
        handler?.removeMessages(MSG_ONDATAUPDATE)
        handler?.removeMessages(MSG_ONMINUTEUPDATE)
        handler?.removeMessages(MSG_ONSYSTOLE)
    }

    /** Extra systole run to catch the upcoming active rules  */
    private fun scheduleSystole(context: RuleContext) {
        // At most one extra run is pending: the previous one is dropped and replaced by the one
        // computed from this pass.
        handler?.removeMessages(MSG_ONSYSTOLE)
        val currentTimestamp = context.calendar.timeInMillis
        val minTimestamp = MinimumFutureTimestamp(currentTimestamp)
        // Iterates every tracked rule, not only those flagged active, feeding each non-null
        // criterion to minTimestamp.
        for (rule in activeRules) {
            if (rule is CriterionRule) {
                val criterion: Criterion? = rule.getCriterion()
                if (criterion != null) {
                    minTimestamp.checkCriterion(context, rule, criterion)
                }
            }
        }
        if (minTimestamp.hasNextTimestamp()) {
            val nextT = minTimestamp.minTimestamp
            val delta = nextT - currentTimestamp
            // Less than 2 minutes
            if (delta < 2 * 60000) {
                val rule = minTimestamp.nextRule
                logger.trace("Scheduling extra systole for rule " + rule?.name + " at " + nextT)
                handler?.sendEmptyMessageDelayed(
                    MSG_ONSYSTOLE,
                    delta
                )
            }
        }
    }

    /**
     * Writes the converted value as a single WriteAction through the Realm; nothing is written
     * while no realm exists.
     */
    private fun applyValue(datapoint: Datapoint, newValue: String) {
        if (realm != null) {
            val expr: Expr? = convertValue(datapoint, newValue)
            val actions: ActionList = ActionList()
            actions.add(ActionList.WriteAction(datapoint, expr))
            realm!!.executeAction(actions)
        } else {
            logger.warn("Realm is null!")
        }
    }

    private fun startThread() {
        handlerThread = HandlerThread(CLASS_NAME + "BackgroundHandler")
        handlerThread!!.start()
        // getLooper waits until the started thread has prepared its looper, so the handler can be
        // bound here right after start.
        val looper: Looper = handlerThread!!.looper
        handler = SchedulerHandler(this, looper)
    }

    private fun startPeriodicReads(addresses: Set<Datapoint>) {
        if (realm != null) {
            realm!!.startPeriodicReads(addresses)
        }
    }

    private fun stopPeriodicReads(addresses: Set<Datapoint>) {
        // With no active profile nothing is stopped, whatever addresses are given.
        if (profile == null) {
            return
        }
        if (realm != null) {
            realm!!.stopPeriodicReads(addresses)
        }
    }

    private fun unregisterReceiver() {
        if (receiverRegistered) {
            AppContext.getContext().unregisterReceiver(receiver)
            logger.trace("Successfully unregistered IntentBroadcastReceiver")
        }
        receiverRegistered = false
    }

    private fun recordRuleVersion(rule: Rule) {
        // Overwrites the stored revision, so a rule arriving again with the same revision is no
        // longer counted as newer.
        ruleVersions[rule.id] = rule.revision
    }

    /* Messages
     ****************************************************************************/
    private class ChangedRules(
        val profile: Profile?,
        val rules: Set<Rule>?,
        val variables: ProfileVariableStore?,
        val fromUser: Boolean
    )

    /**
     * Called with override set to fromUser: a user-triggered scan always rebuilds the realm, while
     * another scan of a profile with the same id and interval keeps the existing realm and its
     * control wrappers.
     */
    @Synchronized
    private fun activateProfile(profile: Profile?, override: Boolean) {
        logger.debug("Activating profile $profile")
        if (profile == null) {
            logger.warn("activateProfile called with null argument")
            return
        }
        // Don't activate again on same profile
        if (this.profile != null && isSameProfile(profile) && !override) {
            logger.debug("Profile already active")
            return
        }
        /**
         * cleanup also resets the tracked rules, variables and trigger messages, so onRulesChanged
         * sets variables and rules again after this call.
         */
        cleanup()
        this.profile = profile
        /**
         * If createRealm returns null the profile still stays set, but no controls are wrapped and
         * no rule context can be built.
         */
        realm = RealmManager.instance.createRealm(profile, Settings2.Companion.config)
        if (realm != null) {
            // Cleared again in cleanup when the realm is destroyed.
            RuleManager.proto = realm
            if (callback != null) {
                // The callback is handed each newly created realm, also on every user-triggered
                // re-activation of the same profile.
                callback.handle(realm!!)
            }
            // Wrap some basic controls, e.g. switches, so we can listen for status changes
            for (a in profile.controls) {
                // Filter known stateful controls
                if (a != null && a.isStateful) {
                    val state: ControlState<*> = realm!!.wrapControl(a)
                    controlStates.put(a.id, state)
                    // cleanup removes this listener from every stored state before clearing the
                    // map.
                    state.addListener(controlStateListener)
                }
            }
        }
        logger.debug("Profile activated: $profile")
        /**
         * Also runs when no realm was created; startPeriodicReads then does nothing.
         */
        startPeriodicReads(profileAddresses)
    }

    private fun setVariables(variables: ProfileVariableStore?) {
        // Detaches from the old store first, so changes in a replaced store no longer trigger
        // passes.
        this.variables.removeListener(variableListener)
        if (variables == null) {
            this.variables = ProfileVariableStore.noOp
        } else {
            this.variables = variables
        }
        this.variables.addListener(variableListener)
    }

    private fun activateRules(rules: Set<Rule>) {
        logger.debug("Activating " + rules.size + " rules...")
        activeRules.updateRules(rules)
    }

    /**
     * @param rules Rules to (re-)check activation status for
     */
    private fun checkRules(rules: Set<Rule>?, context: RuleContext) {
        // A rule that throws while matching keeps its previous flag, and the loop goes on with the
        // next rule.
        if (rules != null) {
            for (r in rules) {
                try {
                    val active = r.matches(context)
                    activeRules.setActive(r, active)
                } catch (e: RuleException) {
                    logger.warn("Error checking rule $r", e)
                }
            }
        }
    }

    @Synchronized
    private fun cleanup() {
        logger.debug("cleanup()")
        if (profile != null) {
            // Addresses are read while profile is still set. stopPeriodicReads does nothing once
            // profile is null.
            val addresses = profileAddresses
            stopPeriodicReads(addresses)
        }
        profile = null
        // Listeners are detached before the map is cleared, so old states can no longer post
        // messages.
        for (value in controlStates.values) {
            value.removeListener(controlStateListener)
        }
        controlStates.clear()
        if (realm != null) {
            // RuleManager.proto is cleared along with the realm it was set to in activateProfile.
            RealmManager.instance.destroyRealm(realm!!)
            RuleManager.proto = null
            realm = null
        }
        // Variables are detached and replaced by noOp, so changes in the old store stop triggering
        // passes.
        activeRules.clear()
        variables.removeListener(variableListener)
        variables = ProfileVariableStore.noOp
        // Pending triggers are dropped last, after the state they would act on is gone.
        clearMessages()
    }

    /** Location used when checking sun position criteria  */
    private fun getLocation(): Location2? {
        var location: Location2? = null
        // A user-set location wins; if it is unset or null, the provider's location is used, and
        // if that is null too, an estimate from the time zone.
        if (Settings2.Companion.isLocationSetByUser) {
            // Manual location
            location = Settings2.Companion.location
        }
        if (location == null) {
            // Automatic
            location = LocationProvider.getLocation()
            if (location == null) {
                logger.warn("Could not get location. Using approximate location. Sun position criteria may be inaccurate!")
                // Fallback: approximate location
                location = LocationProvider.estimateLocationFromTimeZone()
            }
        }
        return location
    }

    private val profileAddresses: Set<Datapoint>
        /** Returns addresses for all profile rules  */
        get() {
            val p = this.profile
            return RulesScanner.INSTANCE.getAddressesForRules(p, null)
        }

    private fun getAddressesFor(rules: Collection<Rule>): Set<Datapoint> {
        return RulesScanner.INSTANCE.getAddressesForRules(profile, rules)
    }

    /**
     * Updates each tracked rule's flag to enabled-and-matching and returns only transitions from
     * inactive to active, so a rule that keeps matching runs once: matching in three passes in a
     * row, it runs only in the first.
     */
    private fun collectChangedRules(context: RuleContext): Set<Rule> {
        // Set of "newly active" rules
        val currentActive = ArrayList<Rule>()
        for (rule in activeRules) {
            val wasActive = activeRules.isActive(rule)
            var active = false
            try {
                active = rule.isEnabled && rule.matches(context)
                activeRules.setActive(rule, active)
                if (!wasActive && active) {
                    currentActive.add(rule)
                }
            } catch (e: RuleException) {
                logger.warn("Error checking rule $rule", e)
            }
        }
        return currentActive.toSet()
    }

    /**
     * Used by the external setters, which do nothing beyond this warning when no profile is
     * active.
     */
    private val activeProfile: Profile?
        get() {
            if (profile == null) {
                logger.warn("No profile active!")
            }
            val result: Profile? = profile
            return result
        }

    private fun createRuleContext(): RuleContext? {
        var context: RuleContext? = null
        if (realm != null) {
            // A fresh context per pass takes the current control states, variables and location;
            // its calendar time is the pass time used by applyRules and scheduleSystole.
            context = ScheduleContext(realm!!, controlStates, variables, CalendarSources.getInstance(), getLocation())
        }
        return context
    }

    
    private fun getSwitchAddress(switchConfig: SwitchConfig): Datapoint? {
        // Uses the datapoint of the first write action in the switch sequence; a sequence without
        // write actions yields null, and setSwitch then writes nothing.
        val steps = switchConfig.switchSequence
        val writeActions = steps.filterIsInstance<ActionList.WriteAction>()
        var address: Datapoint? = null
        if (writeActions.isNotEmpty()) {
            val action = writeActions.get(0)
            address = action.datapoint
        }
        return address
    }

    /**
     * Picks the literal type by identity comparison of the datapoint's value type with the known
     * constants; any other type keeps the text as a string literal.
     */
    private fun convertValue(datapoint: Datapoint, newValue: String): Expr {
        val type = datapoint.valueType
        val result: Expr
        if (type === DatapointType.BOOLEAN || type === CommandDatapoint.CommandValueType.BOOLEAN || type === JavascriptAddress.ValueType.BOOLEAN) {
            // "1" or "true" in any letter case means on; e.g. "0", "false", "yes" and "2" all give
            // 0.
            val boolValue = newValue.toIntOrNull() == 1 || newValue.toBoolean()
            result = LiteralExpr(if (boolValue) 1 else 0)
        } else if (type === DatapointType.SIGNED_8 || type === DatapointType.SIGNED_16 || type === DatapointType.SIGNED_32 || type === JavascriptAddress.ValueType.SIGNED_INTEGER || type === CommandDatapoint.CommandValueType.INTEGER) {
            result = LiteralExpr(newValue.toInt())
        } else if (type === DatapointType.UNSIGNED_8 || type === DatapointType.UNSIGNED_16 || type === DatapointType.UNSIGNED_32 || type === JavascriptAddress.ValueType.UNSIGNED_INTEGER) {
            // Negative input is stored as its magnitude, e.g. "-5" gives 5; the value is not
            // limited to the type's width, so "300" stays 300 for UNSIGNED_8.
            result = LiteralExpr(abs(newValue.toInt()))
        } else if (type === DatapointType.FLOAT_16 || type === DatapointType.FLOAT_32 || type === JavascriptAddress.ValueType.FLOAT) {
            result = LiteralExpr(newValue.toDouble())
        } else if (type === ByteArrayDatapoint.ByteArrayType.BYTE_ARRAY) {
            // The text is stored as its UTF-8 bytes, not parsed.
            result = LiteralExpr(newValue.toByteArray(Charsets.UTF_8))
        } else {
            result = LiteralExpr(newValue)
        }
        return result
    }

    private fun isNewerVersion(rule: Rule): Boolean {
        val lastVersion = ruleVersions[rule.id]
        // A rule id seen for the first time counts as newer; after that only a strictly higher
        // revision does.
        return lastVersion == null || rule.revision > lastVersion
    }

    private fun isSameProfile(other: Profile?): Boolean {
        // Equal when ids and intervals match; the null-safe calls make two missing settings
        // compare equal as well.
        return this.profile?.id == other?.id && this.profile?.getSettings()?.interval == other?.getSettings()?.interval
    }

    /* Logic
     ****************************************************************************/
    private fun onDeactivateRules() {
        // A scan start clears everything; the next MSG_REALMS_CHANGED rebuilds the state.
        logger.debug("onDeactivateRules()")
        cleanup()
    }

    /**
     * Order matters: activateProfile may call cleanup, which resets variables and rules, so
     * variables and rules are set only after it.
     */
    @Synchronized
    private fun onRulesChanged(
        profile: Profile?,
        rules: Set<Rule>?,
        variables: ProfileVariableStore?,
        fromUser: Boolean
    ) {
        logger.debug("onRulesChanged(" + profile + ", " + (rules?.size ?: 0) + ", " + (variables?.getVariableCount() ?: 0) + ")")

        activateProfile(profile, fromUser)
        setVariables(variables)
        if (rules != null) {
            activateRules(rules)

            for (rule in rules) {
                if (isNewerVersion(rule)) {
                    // For a new or revised rule its addresses get periodic reads stopped and
                    // started again, plus one immediate read.
                    val addresses = getAddressesFor(setOf(rule))
                    stopPeriodicReads(addresses)
                    startPeriodicReads(addresses)
                    readAddresses(addresses)
                }
                // Recorded for every rule, changed or not, so only the next revision triggers new
                // reads.
                recordRuleVersion(rule)
            }
        }
        if (profile != null) {
            // hasMessages keeps a single minute chain, as a second one would double the passes
            // each minute; after cleanup removed the tick, this restarts it.
            if (handler?.hasMessages(MSG_ONMINUTEUPDATE) != true) {
                handler?.sendEmptyMessage(MSG_ONMINUTEUPDATE)
            }
        }
    }

    /**
     * Process a single rule once, ignoring activation criteria
     */
    @Synchronized
    fun processRule(rule: Rule) {
        // Can run on the caller's thread; it skips matching and the active flags and sends no
        // onRuleStart, though failures still reach listeners.
        val context = createRuleContext()
        if (context != null) {
            rule.execute(context, ruleEventListener)
        } else {
            logger.warn("processRule: Couldn't get rule context")
        }
    }

    fun removeRuleListener(ruleListener: ScheduleListener) {
        ruleListeners.remove(ruleListener)
    }

    /**
     * Change switch value.<br></br>
     *
     * @param switchName Switch label to change
     * @param value      "0" or "false" for off; "1" or "true" for on
     */
    fun setSwitch(switchName: String, value: String) {
        val p: Profile? = this.activeProfile
        if (p != null) {
            val switches = p.controls.filterIsInstance<SwitchConfig>()
            // Compares the label's default value ignoring case; if several switches share a label,
            // the first wins.
            val filtered = switches.filter { c -> c.label.defaultValue.equals(switchName, true) }
            val switchConfig: SwitchConfig? = filtered.firstOrNull()
            if (switchConfig == null) {
                logger.warn("Found no switch with name $switchName")
                return
            }
            val address = getSwitchAddress(switchConfig)
            if (address != null) {
                applyValue(address, value)
            }
        }
    }

    /**
     * Set address (com.dalrovia.droidcontrol.config.address) directly<br></br>
     *
     * @param address Address ID
     * @param value   New value
     */
    fun setAddressById(address: String?, value: String) {
        val p: Profile? = this.activeProfile
        if (p != null) {
            // The lookup by ID is done by the profile; a null ID is passed on as given.
            val datapoint: Datapoint? = p.getDatapoint(address)
            if (datapoint != null) {
                applyValue(datapoint, value)
            } else {
                logger.warn("Found no address with ID $address")
            }
        }
    }

    /**
     * Set address (com.dalrovia.droidcontrol.config.address) directly
     *
     * @param addressName Address name
     * @param value       New value
     */
    fun setAddressByName(addressName: String, value: String) {
        val p: Profile? = this.activeProfile
        if (p != null) {
            val datapoints = p.datapoints
            // Exact, case-sensitive name comparison, unlike setSwitch; the first matching
            // datapoint wins.
            val filtered = datapoints.filter { d -> addressName.equals(d.getName()) }
            val datapoint: Datapoint? = filtered.firstOrNull()
            if (datapoint != null) {
                applyValue(datapoint, value)
            } else {
                logger.warn("Found no address with name $addressName")
            }
        }
    }

    fun start() {
        logger.debug("start()")
        // running is set before the listener is added, so a scan reported at once is not dropped
        // by the handler.
        running = true
        RuleManager.addListener(realmListener)
    }

    fun stop() {
        logger.debug("stop()")
        // running turns false first, so messages still queued are dropped; cleanup follows removal
        // of the scan listener so no new scan result refills state.
        running = false
        RuleManager.removeListener(realmListener)
        cleanup()
        unregisterReceiver()
        stopThread()
        // With the handler null, the listeners' handler?.send calls do nothing from now on.
        handler = null
    }

    fun refreshReceiver() {
        // Registers when enabled and not registered, unregisters when disabled and registered; in
        // both other cases nothing changes.
        if (receiverRegistered && !Settings2.Companion.isExternalAccessEnabled) {
            unregisterReceiver()
        }
        if (!receiverRegistered && Settings2.Companion.isExternalAccessEnabled) {
            registerReceiver()
        }
    }

    fun addRuleListener(ruleListener: ScheduleListener) {
        ruleListeners.add(ruleListener)
    }

    val isRunning: Boolean
        get() = running

    override fun toString(): String {
        return CLASS_NAME + "{" +
                "instanceNumber=" + instanceNumber +
                '}'
    }

    companion object {
        /**
         * Message what codes; onTargetMessage throws IllegalStateException for any other value.
         */
        private const val MSG_CONTROLSTATE_UPDATED = 0
        private const val MSG_ONDATAUPDATE = 1
        private const val MSG_ONMINUTEUPDATE = 2
        private const val MSG_ONSYSTOLE = 3
        private const val MSG_REALMS_CHANGED = 4
        private const val MSG_DEACTIVATE_RULES = 5
        private const val CLASS_NAME = "Scheduler"
        private val instanceCounter = AtomicLong()
    }

    /**
     * Dispatches each message to the Scheduler passed in as target.
     */
    private class SchedulerHandler(owner: Scheduler, looper: Looper) :
        WeakReferenceHandler<Scheduler>(owner, looper) {
        /** Schedule the start of the next minute  */
        private fun scheduleNextMinute() {
            // Run every minute, approximately at second 1
            val now = System.currentTimeMillis()
            // Rounds down to the minute, then adds one minute and one second; e.g. now = 125 000
            // ms gives 181 000 ms, a delay of 56 000 ms.
            val next = (now / 60000 + 1) * 60000 + 1000
            logger.trace("Now: " + now + ", next: " + next + ", date: " + Date(now))
            sendEmptyMessageDelayed(
                MSG_ONMINUTEUPDATE,
                next - now
            )
        }

        override fun onTargetMessage(target: Scheduler, msg: Message) {
            // This also drops messages sent between construction and start.
            if (target.isRunning) {
                when (msg.what) {
                    // All three triggers run the same full pass over the tracked rules.
                    MSG_CONTROLSTATE_UPDATED, MSG_ONDATAUPDATE, MSG_ONSYSTOLE -> target.processRules()
                    MSG_ONMINUTEUPDATE -> {
                        // The next tick is queued before the pass and measured from the clock, so
                        // ticks stay near second 1 of each minute however long the pass takes.
                        scheduleNextMinute()
                        target.processRules()
                    }
                    MSG_REALMS_CHANGED -> {
                        // Only realmListener posts this code, always with a ChangedRules as obj.
                        val changed: ChangedRules = msg.obj as ChangedRules
                        target.onRulesChanged(
								changed.profile, changed.rules, changed.variables,
								changed.fromUser)
                    }
                    MSG_DEACTIVATE_RULES -> target.onDeactivateRules()
                    else -> throw IllegalStateException(msg.what.toString())
                }
            } else {
                logger.warn(
                    "Schedule.handleMessage(" + msg.what + "): Scheduler not running"
                )
            }
        }

        companion object {
            private val logger: Logger = LoggerFactory.getLogger("$CLASS_NAME\$Handler")
        }
    }
}
