/*
 * Base for rule serializers: it handles the id, revision, name and enabled fields shared by every
 * rule and leaves the rest to createRule and writeSubFields. The companion reads the "type" field,
 * dispatches to the serializer registered on that RuleType constant, and converts rules and lists
 * of rules to JSON.
 */
package app.rule

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class RuleSerializer<R : Rule> :
    JsonSerializer<R>(app.rule.RuleType.CRITERION) {
    @Throws(ConfigException::class)
    override fun parseObject(obj: JSONObject): R {
        val id =
            obj.getString("id")
        val revision =
            obj.getInt("revision")
        val name =
            obj.getString("name")
        val enabled =
            obj.getBoolean("enabled")
        val rule = createRule(id, revision, name, obj)
        // The subclass must build the rule with exactly the id, revision and name it was given, or
        // this throws IllegalStateException; enabled is applied after the rule is built.
        check(id == rule.id && rule.revision == revision && name == rule.name)
        rule.isEnabled = enabled
        return rule
    }

    @Throws(ConfigException::class)
    protected abstract fun createRule(
        id: String,
        revision: Int,
        name: String,
        obj: JSONObject
    ): R

    override fun writeFields(data: R, obj: JSONObject) {
        writeSubFields(data, obj)
        // Each check stops a subclass from writing a key reserved for the common fields.
        check(!obj.has("id"))
        obj.put("id", data.id)
        check(!obj.has("revision"))
        obj.put("revision", data.revision)
        check(!obj.has("name"))
        obj.put("name", data.name)
        check(!obj.has("enabled"))
        obj.put("enabled", data.isEnabled)
    }

    protected abstract fun writeSubFields(data: R, obj: JSONObject)

    companion object {
        @Throws(ConfigException::class)
        fun fromJson(obj: JSONObject, controlMap: ControlMap): Rule {
            try {
                val serializer =
                    parseType(
                        RuleType::class.java,
                        obj
                    )
                // The "type" value names a RuleType constant, and its registry serializer parses
                // the rest; JSON errors become ConfigException.
                return serializer.registry.deserialize(
                    obj,
                    controlMap
                )
            } catch (ex: JSONException) {
                throw ConfigException(ex)
            }
        }

        @Suppress("UNCHECKED_CAST")
        fun toJson(rule: Rule): JSONObject {
            // Unchecked cast: the rule's own type selects the serializer that writes it.
            return (rule.type.registry as RuleSerializer<Rule>).serialize(rule)
        }

        fun toJsonArray(rules: Collection<Rule>): JSONArray {
            val json =
                JSONArray()
            for (rule in rules) {
                json.put(rule.toJson())
            }
            return json
        }
    }
}
