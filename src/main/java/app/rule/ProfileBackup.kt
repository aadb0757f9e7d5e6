/*
 * Holds a profile's id, name, rules and variable values and moves them between memory and a
 * versioned JSON backup file. One constructor takes data already in memory; the other reads a
 * backup from a content Uri, rejects protocol versions above 2 and rebuilds the rules against a
 * ControlMap. exportToFile writes those four sections plus the version as indented JSON into the
 * app's "backups" storage. Rules that fail to parse are dropped with a warning instead of failing
 * the whole import.
 */
package app.rule

import android.net.Uri
import app.analytics.AppContext
import app.profile.variable.ProfileVariableAndValue
import com.dalrovia.util.AppStorageUtil
import com.dalrovia.util.fileio.StreamUtils
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

/**
 * Rule Collection Backup.
 *
 * <p>Can be used to export/import the main rules of a Profile:
 * <ul>
 *     <li>id
 *     <li>rules
 *     <li>profileVariables
 * </ul>
 */
@Suppress("CanBePrimaryConstructorProperty")
class ProfileBackup {
    // Version of the export format.
    private var protocolVersion: Int = 2

    val profileId: String
    val profileName: String
    val rules: MutableList<Rule> = mutableListOf()
    val profileVariables: MutableList<ProfileVariableAndValue>

    constructor(
        profileId: String,
        profileName: String,
        rules: Collection<Rule>,
        profileVariableAndValues: List<ProfileVariableAndValue>
    ) {
        this.profileId = profileId
        this.profileName = profileName
        this.rules.addAll(rules)
        // Copied into a new mutable list, so later additions here do not reach the caller's list.
        this.profileVariables = profileVariableAndValues.toMutableList()
    }

    @Throws(IOException::class, JSONException::class)
    constructor(dataUri: Uri, deserializeContext: ControlMap) {
        // Import a profile from a backup in the format written by exportToFile().
        val rootObj = readJsonObject(dataUri)
        // The version read here replaces the default and is written back unchanged by a later
        // exportToFile.
        protocolVersion = rootObj.getInt(PROTOCOL_VERSION)
        if (protocolVersion > 2) {
            // Formats newer than the one this class writes are not supported.
            throw JSONException("Unsupported version: $protocolVersion")
        }
        profileId = rootObj.getString(PROFILE_ID)
        profileName = rootObj.getString(PROFILE_NAME)
        // Appends to the rules list, which its property initializer creates before this
        // constructor body runs.
        readRules(rootObj, deserializeContext)
        // Must be assigned before readProfileVariables, which adds to this list.
        profileVariables = mutableListOf()
        readProfileVariables(rootObj)
    }

    @Throws(JSONException::class, IOException::class)
    private fun readJsonObject(uri: Uri): JSONObject {
        val sw = StringWriter()
        val stream = AppContext.getContext().contentResolver.openInputStream(
            uri
        ) ?: throw IOException("Could not get InputStream")
        // The whole stream is read into memory as text before parsing, so a truncated or non-JSON
        // file fails with JSONException.
        StreamUtils.copyChars(InputStreamReader(stream), sw)
        return JSONObject(sw.toString())
    }

    private fun readProfileVariables(rootObj: JSONObject) {
        // Read in all the ProfileVariables, if present.
        if (!rootObj.has(PROFILE_VARIABLES)) return
        val array = rootObj.getJSONArray(PROFILE_VARIABLES)
        for (i in 0 until array.length()) {
            // Each entry must be a JSON object; any other value fails the cast with
            // ClassCastException.
            val obj = array.get(i) as JSONObject
            profileVariables.add(ProfileVariableAndValue.Companion.fromJson(obj))
        }
    }

    private fun readRules(rootObj: JSONObject, controlMap: ControlMap) {
        // Read in the Rules; rules that cannot be deserialized are skipped.
        val array = rootObj.getJSONArray(RULES)
        for (i in 0 until array.length()) {
            val obj = array.get(i) as JSONObject
            try {
                // Only ConfigException is caught here; any other exception from a rule aborts the
                // whole import.
                val rule = Rule.FACTORY.fromJson(obj, controlMap)
                rules.add(rule)
            } catch (ex: ConfigException) {
                log.warn("Could not deserialize rule.", ex)
            }
        }
    }

    private fun variablesToJson(): JSONArray {
        val variables =
            JSONArray()
        for (p in profileVariables) {
            variables.put(p.toJson())
        }
        return variables
    }

    fun exportToFile(): File? {
        val rootObj = JSONObject()
        rootObj.put(PROTOCOL_VERSION, protocolVersion)
        rootObj.put(PROFILE_ID, profileId)
        rootObj.put(PROFILE_NAME, profileName)
        // Each rule object is written through its own serializer and carries its type tag.
        rootObj.put(RULES, RuleSerializer.toJsonArray(rules))
        rootObj.put(PROFILE_VARIABLES, variablesToJson())
        // Write the JSON text to a backup file
        val fileName = buildFileName(profileName)
        return try {
            AppStorageUtil.INSTANCE.saveText(
                "backups",
                fileName,
                rootObj.toString(3)
            )
        } catch (e: IOException) {
            log.error("Could not export rules", e)
            // The failure is logged and reported to the caller as null instead of being thrown.
            null
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger("RuleBackup")

        private const val PROFILE_ID = "profileId"
        private const val PROFILE_NAME = "profileName"
        private const val RULES = "rules"
        private const val PROFILE_VARIABLES = "profileVariables"
        private const val PROTOCOL_VERSION = "protocolVersion"

        private fun buildFileName(profileName: String): String {
            // Local-time timestamp to the second; the profile name goes into the file name
            // unchanged, between the fixed prefix and the timestamp, followed by the fixed
            // extension.
            val date: String =
                SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(
                    Date()
                )
            return RULE_FILE_PREFIX + profileName + "_" + date + FILE_EXTENSION
        }

        private const val RULE_FILE_PREFIX = "EcoButlerRules_"
        private const val FILE_EXTENSION = ".a3r"
    }
}
