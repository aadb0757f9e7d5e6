/*
 * Keeps rules as JSON files named "<id>.rule" in one directory and caches them in a map from id to
 * rule. The map is filled in two stages: the first access scans the directory for ids with null
 * values, and each rule is parsed only when first requested through getRule. Every write goes
 * through storeRule, which refuses a rule unless its revision is higher than the stored one,
 * writes the file, and then updates the map. Imported and migrated rules are parsed with the same
 * profile-based ControlMap before they are stored.
 */
package com.dalrovia.droidcontrol.schedule.rules

import android.content.Context
import app.profile.model.Profile
import app.rule.ConfigException
import app.rule.ControlMap
import app.rule.Rule
import app.notification.NotificationHelper
import com.dalrovia.aycontrol.scheduler.R
import com.dalrovia.util.fileio.StreamUtils
import org.slf4j.LoggerFactory
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class RuleStore(
    private val context: Context,
    private val rulesDir: File,
    profile: Profile
) : ProfileTextReader() {
    companion object {
        private val log = LoggerFactory.getLogger("RulesStore")
    }

    private val parser = ControlMap(profile)

    /**
     * Because the map is lazy, the directory is scanned once, on first use. Files added later by
     * other means stay invisible to this instance.
     */
    private val ruleMap: MutableMap<String, Rule?> by lazy { scanRuleIds() }

    init {
        if ((!rulesDir.isDirectory) && !rulesDir.mkdirs()) {
            throw SchedulerException("Rules dir cannot be created")
        }
    }

    private fun scanRuleIds(): MutableMap<String, Rule?> {
        // Get all rule files; values stay null until a rule is loaded on first access
        val rulesMap = mutableMapOf<String,Rule?>()
        rulesDir.list()?.filter { it.endsWith(".rule") }?.forEach {
            // Drops the five-character ".rule" suffix, so "a1.rule" gives the id "a1".
            val id = it.substring(0, it.length - 5)
            rulesMap[id] = null
        }
        return rulesMap
    }

    private fun ruleFileFor(ruleId: String): File {
        val base = rulesDir.absoluteFile.toPath().normalize()
        val path = base.resolve("$ruleId.rule").normalize()
        // Only ids that resolve to a file directly inside the rules directory pass. "../x"
        // resolves outside the directory and "sub/x" resolves inside a subdirectory, so both
        // throw.
        if (path.parent != base) {
            throw SchedulerException("Invalid rule id: $ruleId")
        }
        return path.toFile()
    }

    private fun loadRule(ruleId: String): Rule {
        try {
            val ruleFile = ruleFileFor(ruleId)
            // The IllegalArgumentException from require is caught below and rethrown as a
            // SchedulerException, the same as parse errors.
            require(ruleFile.isFile) { "Rule does not exist" }

            val rule_data = readFile(ruleFile)

            return Rule.FACTORY.fromJson(rule_data, parser)
        } catch(e: Exception) {
            throw SchedulerException(e)
        }
    }

    private fun migrateRule(file: File) {
        log.info("Migrating rule $file")

        try {
            val jRule = readStream(FileInputStream(file))
            val rule = Rule.FACTORY.fromJson(jRule, parser)
            saveRule(rule)
        } catch (e: ConfigException) {
            log.info("Rule could not be migrated: ${e.message}")

            val title = context.getString(R.string.title_rule_migration_error_notification)
            val message = context.getString(R.string.message_rule_migration_error_notification)
            NotificationHelper.INSTANCE.sendNotification(NotificationHelper.ChannelType.ERROR, 70658, title, message, null)
        } catch (e: Exception) {
            throw SchedulerException(e)
        }
    }

    private fun writeRuleFile(ruleId: String, bytes: ByteArray) {
        try {
            val ruleFile = ruleFileFor(ruleId)
            StreamUtils.copy(ByteArrayInputStream(bytes), FileOutputStream(ruleFile))
        } catch (e: IOException) {
            throw SchedulerException(e)
        }
    }

    private fun storeRule(rule: Rule, bytes: ByteArray): Boolean {
        if (hasRule(rule.id)) {
            val existingRule = getRule(rule.id)
            // Equal revisions are refused as well. If revision 3 is stored and revision 3 arrives,
            // nothing is written and the call returns false. Reading the existing rule may parse
            // its file first.
            if (existingRule.revision >= rule.revision) {
                log.warn("Won't replace rule revision ${existingRule.revision} with revision ${rule.revision}")
                return false
            }
            log.debug("Updating rule ${rule.name}.\nOld version: $existingRule")
        }

        // The file is written before the map is updated, so a failed write leaves the map
        // unchanged.
        writeRuleFile(rule.id, bytes)

        log.debug("Storing rule $rule")
        ruleMap[rule.id] = rule

        return true
    }

    fun deleteRule(ruleId: String) {
        require(hasRule(ruleId)) { "Rule does not exist: $ruleId" }
        val ruleFile = ruleFileFor(ruleId)

        // The map can still list an id whose file has since been removed from disk.
        if (!ruleFile.isFile) {
            throw SchedulerException("Rule file does not exist!")
        }

        if (!ruleFile.delete()) {
            throw SchedulerException("Rule file could not be deleted!")
        }

        ruleMap.remove(ruleId)
    }

    fun getRule(ruleId: String): Rule {
        // A null value means the rule has not been loaded yet, and unknown ids also give null. An
        // unknown id therefore reaches loadRule and ends in a SchedulerException.
        var rule = ruleMap[ruleId]
        if (rule == null) {
            rule = loadRule(ruleId)
            ruleMap[ruleId] = rule
        }
        return rule
    }

    fun getRuleIds(): Set<String> {
        // Returns a copy, so callers cannot change the map through the returned set.
        return HashSet(ruleMap.keys)
    }

    fun getRevision(ruleId: String): Int {
        // Unknown ids report revision -1, which is lower than any revision stored through
        // storeRule.
        if (!hasRule(ruleId)) {
            return -1
        }

        val rule = getRule(ruleId)
        return rule.revision
    }

    /**
     * Loads every rule. If any one of them fails to parse, the whole call throws.
     */
    fun getAllRules(): Set<Rule> = ruleMap.keys.asSequence().map { getRule(it) }.toSet()

    fun migrateRulesFrom(rulesStore: RuleStore) {
        rulesStore.rulesDir.listFiles()
            ?.filter { it.name.endsWith(".rule") }
            ?.forEach {
                // Migrated rules are re-serialized through saveRule, so the revision check applies
                // to them and the stored text is reformatted.
                migrateRule(it)
            }
    }

    fun hasRule(ruleId: String): Boolean = ruleMap.containsKey(ruleId)

    fun saveRule(rule: Rule): Boolean {
        return try {
            // Serializes with an indent of one and the inherited charset.
            val bytes = rule.toJson().toString(1).toByteArray(charset)
            storeRule(rule, bytes)
        } catch (e: org.json.JSONException) {
            log.error("Error formatting rule: ${e.message}")
            false
        }
    }

    /**
     * Accepts the rule only when its id and revision match the key and the optional validator
     * accepts it. The caller's bytes are stored as given, not reformatted. Any exception,
     * including a failed write, is logged and returns false.
     */
    fun importRule(ruleReference: RuleKey, data: ByteArray, ruleValidator: RuleMatcher?): Boolean {
        try {
            val jsonRule = readStream(ByteArrayInputStream(data))
            val rule = Rule.FACTORY.fromJson(jsonRule, parser)

            if (rule.id != ruleReference.ruleId) {
                log.info("Actual rule id ${rule.id} does not match specified rule id ${ruleReference.ruleId}")
                return false
            }

            if (rule.revision != ruleReference.revision) {
                log.info("Actual rule revision ${rule.revision} does not match specified rule revision ${ruleReference.revision}")
                return false
            }

            ruleValidator?.let {
                if (!it.matches(rule)) {
                    log.info("Rule rejected by rule validator {}", rule.id)
                    return false
                }
            }

            return storeRule(rule, data)
        } catch (e: Exception) {
            log.error("Error parsing rule: ${e.message}")
            return false
        }
    }
}
