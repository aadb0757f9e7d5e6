/*
 * Acts as the single process-wide entry point for the scheduler's profiles and rules. It reads and
 * changes the rules, variables and notification recipients of a profile through ProfileStore2, and
 * tells ScanListeners about the active profile by running a RulesLoadTask in the background. Calls
 * take a ProfileKey whose revision must match the stored profile; a mismatch clears all cached
 * profiles and recipients before throwing. Saves, deletions and imports of rules write an
 * automatic backup when that setting is on. Most public methods are synchronized on this object,
 * so such calls from different threads run one at a time.
 */
package com.dalrovia.droidcontrol.schedule.rules

import android.annotation.SuppressLint
import android.os.AsyncTask
import app.profile.model.Profile
import app.rule.CriterionRule
import app.rule.ProfileBackup
import app.rule.Rule
import app.rule.RuleType
import app.control.action.NotifyAction
import app.profile.variable.ProfileVariableAndValue
import app.profile.variable.ProfileVariableStore
import com.dalrovia.droidcontrol.license.LicenseManager
import com.dalrovia.droidcontrol.proto.Realm
import com.dalrovia.droidcontrol.schedule.RecipientInfo
import com.dalrovia.droidcontrol.schedule.events.ProfileFilePrefs
import com.dalrovia.droidcontrol.schedule.preferences.Settings2
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONException
import org.slf4j.LoggerFactory

object RuleManager {

    private val log = LoggerFactory.getLogger("RuleManager")

    @SuppressLint("StaticFieldLeak")
    private val profilesStore = ProfileStore2()
    private val ruleCodec = NotificationRecipientsStore()
    /**
     * Tasks receive this live set, not a copy; CopyOnWriteArraySet lets a task iterate while
     * listeners are added or removed, so a listener added before the task iterates is notified
     * too.
     */
    private val listeners = CopyOnWriteArraySet<ScanListener>()
    var proto : Realm? = null

    /**
     * Set by markDirty and cleared by consumeDirty; neither method is synchronized.
     */
    private var dirty = false

    @Synchronized
    fun reloadAll() {
        executeLoad(listeners, null, false)
    }

    @Synchronized
    private fun refreshListeners(rules: Set<Rule>) {
        // A non-empty rules set is delivered to listeners as is, in place of the active profile's
        // full rule set.
        executeLoad(listeners, rules, false)
    }

    private fun executeLoad(
        scanListeners: Set<ScanListener>,
        rules: Set<Rule>?,
        forceUpdate: Boolean
    ) {
        // Each call starts a new task, so listeners hear about a change after this method has
        // returned.
        RulesLoadTask(profilesStore, scanListeners, rules, forceUpdate).execute()
    }

    private fun logSaveError(e: JSONException?) {
        log.error("Failed to save rule backup!", e)
    }

    private fun saveBackup(ref: ProfileKey) {
        // Nothing is written while automatic backup is off; a null export is logged as a failure
        // with no exception attached.
        if (!Settings2.Companion.isAutoRuleBackupEnabled) {
            return
        }
        try {
            val export = exportProfile(ref)
            if (export == null) {
                logSaveError(null)
                return
            }
            // Only JSONException is caught here; other exceptions from the export reach the caller
            // of saveRule, deleteRule or importRule.
            ProfileFilePrefs.INSTANCE.logBackupSaved(export.name)
        } catch (e: JSONException) {
            logSaveError(e)
        }

    }

    @Synchronized
    fun addListener(listener: ScanListener) {
        listeners.add(listener)
        // Only the new listener gets a scan, so existing listeners are not notified again.
        executeLoad(setOf(listener), null, false)
    }

    @Synchronized
    fun clearProfileCache() {
        profilesStore.clear()
    }

    @Synchronized
    fun removeListener(listener: ScanListener) {
        listeners.remove(listener)
    }

    /**
     * Reads and clears the flag: after markDirty twice, the first consumeDirty returns true and a
     * second returns false.
     */
    fun consumeDirty(): Boolean {
        if (dirty) {
            dirty = false
            return true
        }
        return false
    }

    fun removeRecipient(recipient: RecipientInfo) {
        val activeProfile = getActiveProfile()
        if (activeProfile != null) {
            // Iterating a copy lets a deleted rule be dropped from this list without changing the
            // set that getRules returned.
            val rules = getRules(activeProfile).toMutableList()
            val iterator = rules.iterator()
            while (iterator.hasNext()) {
                val rule = iterator.next()
                if (rule.type === RuleType.CRITERION) {
                    removeRecipientFromRule(rule, recipient, activeProfile, iterator)
                }
            }
        }
    }

    fun replaceRecipient(newRecipient: RecipientInfo, oldRecipient: RecipientInfo) {
        val activeProfile = getActiveProfile()
        if (activeProfile != null) {
            for (rule in getRules(activeProfile).toMutableList()) {
                if (rule.type === RuleType.CRITERION) {
                    replaceRecipientInRule(
                        rule as CriterionRule,
                        newRecipient,
                        oldRecipient,
                        activeProfile
                    )
                }
            }
        }
    }

    private fun removeRecipientFromRule(
        rule: Rule,
        recipient: RecipientInfo,
        ref: ProfileKey,
        iterator: MutableIterator<Rule>
    ) {
        // The caller passes only CRITERION rules, which is what this cast relies on.
        val criterionRule = rule as CriterionRule
        val actions = criterionRule.actions
        val actionIterator = actions.iterator()
        while (actionIterator.hasNext()) {
            val action = actionIterator.next()
            if (action is NotifyAction) {
                val recipients = action.recipients
                if (recipients.contains(recipient)) {
                    // Example: with actions [NotifyAction{A}, X], removing A drops the
                    // NotifyAction and saves the rule with [X]; with [NotifyAction{A}] alone the
                    // rule is deleted; with NotifyAction{A, B} only A is removed and the rule is
                    // saved.
                    if (recipients.size == 1) {
                        actionIterator.remove()
                        if (actions.isEmpty()) {
                            log.warn("Last notifications recipient deleted; deleting rule " + rule.name)
                            // Passes the revision read with the rule, so deleteRule refuses if the
                            // stored rule has changed since; on success it also rescans listeners
                            // and writes a backup.
                            deleteRule(ref, rule.id, rule.revision)
                            iterator.remove()
                        } else {
                            saveRule(ref, rule)
                        }
                    } else {
                        log.debug("Removing notification recipient " + recipient.address + " from rule " + rule.name)
                        recipients.remove(recipient)
                        saveRule(ref, rule)
                    }
                }
            }
        }
    }

    private fun replaceRecipientInRule(
        rule: CriterionRule,
        newRecipient: RecipientInfo,
        oldRecipient: RecipientInfo,
        ref: ProfileKey
    ) {
        for (action in rule.actions) {
            if (action is NotifyAction) {
                val recipients = action.recipients
                if (recipients.contains(oldRecipient)) {
                    log.debug("Found old push recipient in rule " + rule.name + ", replacing")
                    recipients.remove(oldRecipient)
                    recipients.add(newRecipient)
                    // Saved as the copy from copyWithNewRevision; a rule with several
                    // NotifyActions holding the old recipient is saved once for each of them.
                    saveRule(ref, rule.copyWithNewRevision())
                }
            }
        }
    }

    fun validateRuleData(data: ByteArray): Boolean {
        return ruleCodec.storeRecipientData(data)
    }

    @Synchronized
    fun deleteRule(ref: ProfileKey, ruleId: String, revision: Int): Boolean {
        val store = getRuleSet(ref)
        if (!store.hasRule(ruleId)) {
            return false
        }
        val rule = store.getRule(ruleId)
        if (rule.revision != revision) {
            return false
        }
        store.deleteRule(ruleId)
        // Listeners are rescanned before the backup is written.
        reloadAll()
        saveBackup(ref)
        return true
    }

    @Synchronized
    fun findRule(ref: ProfileKey, ruleId: String): Rule? {
        val store = getRuleSet(ref)
        return if (store.hasRule(ruleId)) {
            store.getRule(ruleId)
        } else null
    }

    fun exportProfileBytes(): File? {
        val activeProfile = getActiveProfile()
        if (activeProfile != null) {
            // Any failure is logged and yields null, including the SchedulerException from a stale
            // active reference, which has already reset everything.
            try {
                val profileData = profilesStore.getProfile(activeProfile.profileId)
                    .readProfileBytes()
                val profile = getProfile(activeProfile)
                if (profile == null) {
                    log.warn("Could not load profile")
                    return null
                }
                val profileName = profile.label.localized
                return ProfileExporter(profileData, profileName).export()
            } catch (e: Exception) {
                log.warn("Error exporting profile", e)
            }

        }
        return null
    }

    @JvmOverloads
    fun exportProfile(ref: ProfileKey? = getActiveProfile()): File? {
        if (ref != null) {
            val profileId = ref.profileId
            val profile = getProfile(ref)
            if (profile != null) {
                val profileName = profile.label.localized
                val rules = getRules(ref)
                val variables = getUserVariables(ref)
                val profileBackup = ProfileBackup(profileId, profileName, rules, variables)
                return profileBackup.exportToFile()
            }
        }
        return null
    }

    @Synchronized
    fun getProfile(ref: ProfileKey): Profile? {
        return loadProfileStore(ref).getProfile(false)
    }

    @Synchronized
    fun getProfileIds(): Set<String> {
        return profilesStore.getProfileIds()
    }

    @Synchronized
    fun getProfileVersion(profileId: String): Int {
        return profilesStore.getProfile(profileId).revision
    }

    /**
     * Goes through loadProfileStore, so every rule accessor that takes a ProfileKey can trigger a
     * full reset on a stale revision.
     */
    private fun getRuleSet(profileRef: ProfileKey): RuleStore {
        return loadProfileStore(profileRef).rules
    }

    @Synchronized
    fun getRuleIds(profileRef: ProfileKey): Set<String> {
        return getRuleSet(profileRef).getRuleIds()
    }

    @Synchronized
    fun getRules(ref: ProfileKey): Set<Rule> {
        return getRuleSet(ref).getAllRules()
    }

    @Synchronized
    fun getRuleState(ref: ProfileKey, ruleId: String): Int {
        return getRuleSet(ref).getRevision(ruleId)
    }

    @Synchronized
    fun getVariables(ref: ProfileKey): ProfileVariableStore {
        return getVariablesStore(ref).variables
    }

    fun validateBackupData(data: ByteArray): Boolean {
        return ruleCodec.removeRecipientData(data)
    }

    fun markDirty() {
        dirty = true
    }

    @Synchronized
    fun updateProfile(ref: ProfileKey?, forceUpdate: Boolean) {
        // forceUpdate goes both to the store and to every listener's onProfileScanned.
        profilesStore.setActiveProfile(ref, forceUpdate)
        executeLoad(listeners, null, forceUpdate)
    }

    private fun getVariablesStore(ref: ProfileKey): ProfileVariablesStore {
        return loadProfileStore(ref).vars
    }

    @Synchronized
    fun importRule(ref: ProfileKey, rule: RuleKey, data: ByteArray): Boolean {
        val store = getRuleSet(ref)
        // The validator is built from the profile's current variables and checked by the store
        // during the import.
        val validator = ProfileVariablesMustExistRuleValidator(getVariables(ref))
        if (store.importRule(rule, data, validator)) {
            saveBackup(ref)
            // Passes the profile's full rule set, so listeners receive every rule, not only the
            // imported one.
            refreshListeners(store.getAllRules())
            return true
        }
        return false
    }

    private fun loadProfileStore(profileRef: ProfileKey): ProfileStore {
        val store = profilesStore.getProfile(profileRef.profileId)
        // Example: a key with revision 2 while the cached store is at revision 3 clears every
        // cached profile and recipient, starts a rescan for all listeners and then throws.
        if (store.revision != profileRef.revision) {
            log.error("ProfileReference $profileRef could not be read. Resetting EcoButler!")
            resetAll()
            throw SchedulerException("Profile not found: $profileRef")
        }
        return store
    }

    @Synchronized
    fun importRulesFromFile(file: File, ref: ProfileKey): Boolean {
        val store = profilesStore.getProfile(ref.profileId)
        // An active profile's reference follows the revision stored, which its readers check.
        val replaced = store.replaceProfile(file, ref.revision)
        // The active profile is set again, without force, only when the replaced profile is the
        // active one.
        if (replaced && getActiveProfile()?.profileId == ref.profileId) {
            profilesStore.setActiveProfile(ref, false)
        }
        return replaced
    }

    @Synchronized
    fun resetAll() {
        // Caches are cleared first so that the rescan started by reloadAll reads from the emptied
        // store.
        profilesStore.clear()
        ruleCodec.clearRecipients()
        reloadAll()
    }

    @Synchronized
    fun saveRule(profileRef: ProfileKey, rule: Rule): Boolean {
        // A backup is written only when the rule store accepts the save.
        val success = getRuleSet(profileRef).saveRule(rule)
        if (success) {
            saveBackup(profileRef)
        }
        return success
    }

    private fun getUserVariables(profileRef: ProfileKey): List<ProfileVariableAndValue> {
        val allVars = getVariables(profileRef)
        // Only variables in scope USER go into backups, each paired with its current value looked
        // up by id.
        return allVars.getVariablesInScope("USER").map {
            ProfileVariableAndValue(it, allVars.getValue(it.id))
        }
    }

    @Synchronized
    fun getActiveProfile(): ProfileKey? {
        return profilesStore.getActiveProfile()
    }

    /**
     * Runs through AsyncTask.execute and reports to the given listeners; it reads the active
     * profile itself when it runs, so it sees the latest updateProfile.
     */
    private class RulesLoadTask(
        private val profilesStore: ProfileStore2,
        private val listeners: Set<ScanListener>,
        private val rules: Set<Rule>?,
        private val forceUpdate: Boolean
    ) : AsyncTask<Void, Int, Boolean>() {

        override fun doInBackground(vararg voids: Void?): Boolean {
            // With no listeners there is nothing to report, and no store is touched.
            if (listeners.isEmpty()) {
                return false
            }
            val activeProfile = profilesStore.getActiveProfile()
            // A profile over the license limits is handled the same as having no active profile.
            val profileRef = if (activeProfile != null && isWithinLimits(activeProfile)) {
                activeProfile
            } else {
                null
            }

            if (profileRef == null) {
                // No rules scan
                listeners.forEach {
                    it.onScanStart()
                    it.onProfileScanned(null, null, null, forceUpdate)
                }
                return true

            } else {

                val profileStore: ProfileStore? = try {
                    loadProfileStore(profileRef)
                } catch (e: SchedulerException) {
                    log.debug("Could not load ProfileStore")
                    null
                }

                val profile = profileStore?.getProfile(true)

                val rulesToFire = if (profileStore == null) {
                    setOf()
                } else {
                    val ruleStore = profileStore.rules
                    // Null or empty rules means a full scan of the profile's rules.
                    if (rules.isNullOrEmpty()) {
                        ruleStore.getAllRules()
                    } else {
                        rules
                    }
                }

                // Listeners get ProfileVariableStore.noOp when the store could not be loaded.
                val variables = if (profileStore == null) {
                    ProfileVariableStore.noOp
                } else {
                    profileStore.vars.variables
                }

                listeners.forEach {
                    it.onProfileScanned(profile, rulesToFire, variables, forceUpdate)
                }

                return true
            }
        }

        private fun isWithinLimits(profileRef: ProfileKey): Boolean {
            val license = LicenseManager.license

            // Example: with a license for 3 profiles, 4 stored profile ids make every profile fail
            // this check, not only the extra one; getProfileIds takes RuleManager's lock, so this
            // waits while a synchronized method runs.
            if (RuleManager.getProfileIds().size > license.schedulerNumberOfProfiles) {
                return false
            }

            return try {
                // A profile with exactly the allowed number of rules still passes; if its rule
                // store cannot be loaded it counts as within limits and the load below deals with
                // the failure.
                RuleManager.getRuleSet(profileRef).getRuleIds().size <= license.schedulerNumberOfRulesPerProfile
            } catch (e: SchedulerException) {
                log.debug("RulesStore could not be loaded", e)
                true
            }

        }
    }
}
