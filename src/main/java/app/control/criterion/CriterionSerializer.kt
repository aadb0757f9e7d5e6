/*
 * Converts criteria to and from JSON, choosing the codec from each criterion's type. The companion
 * handles single criteria: it parses the type from the object, asks that type for a codec and
 * delegates, and JSON errors become ConfigException. Subclasses use the list helpers for criteria
 * that hold nested criteria.
 */
package app.control.criterion

import app.rule.ConfigException
import app.rule.ControlMap
import app.rule.JsonSerializer

/**
 * Abstract serializer for a [Criterion].
 */
abstract class CriterionSerializer<C : Criterion>(criterionType: CriterionType) : JsonSerializer<C>(criterionType) {

    /** Helper function to deserialize a list of criteria */
    fun deserializeList(obj: org.json.JSONObject, key: String): ArrayList<Criterion> {
        // Each array element is decoded on its own through the companion, so nested criteria of
        // any type are supported and keep their order.
        val criteria = ArrayList<Criterion>()
        // getJSONArray throws a JSONException when the key is missing or its value is not an
        // array.
        val array = obj.getJSONArray(key)
        for (i in 0 until array.length()) {
            val criterionObj = array.getJSONObject(i)
            val criterion = Companion.deserialize(criterionObj, context)
            criteria.add(criterion)
        }
        return criteria
    }

    /**
     * Writes the criteria as a JSON array under the key, in list order; an empty list gives an
     * empty array.
     */
    fun serializeList(obj: org.json.JSONObject, key: String, criteria: List<Criterion>) {
        val builder = org.json.JSONArray()
        for (criterion in criteria) {
            builder.put(criterion.toJson())
        }
        obj.put(key, builder)
    }

    companion object {
        fun serialize(criterion: Criterion): org.json.JSONObject {
            @Suppress("UNCHECKED_CAST")
            val serializer = criterion.criterionType.createCodec() as CriterionSerializer<Criterion>
            return serializer.serialize(criterion)
        }

        fun deserialize(obj: org.json.JSONObject, context: ControlMap?): Criterion {
            try {
                // The type has to be parsed before the codec can be chosen, because each type
                // provides its own codec.
                val criterion = parseType(CriterionType::class.java, obj)
                        .createCodec()
                        .deserialize(obj, context)
                return criterion
            } catch (e: org.json.JSONException) {
                throw ConfigException(e);
            }
        }
    }
}
