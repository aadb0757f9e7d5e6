/*
 * Converts one kind of configuration object of type D to and from a JSONObject, and tags every
 * serialized object with a "type" field taken from the enum passed to the constructor. Subclasses
 * implement writeFields and parseObject using the protected put and get helpers, which fix the
 * text forms of times, month days, enums and sets so that writing and reading agree. serialize
 * calls writeFields and then adds the tag. deserialize checks the tag, stores the ControlMap in
 * context and then calls parseObject. The control-id getters read that stored context, so they
 * work only inside a parseObject call reached through deserialize with a non-null map.
 */
package app.rule

import app.profile.variable.ProfileVariableReference
import app.profile.variable.VariableType
import app.control.criterion.DayOfMonth
import com.dalrovia.droidcontrol.config.control.ControlConfig
import java.util.EnumSet
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class JsonSerializer<D> protected constructor(
    private val type: Enum<*>
) {
    /**
     * Set by each deserialize call and kept afterwards; getControlId and getControlIdOf
     * dereference it with !!, so a null map passed to deserialize makes them throw
     * NullPointerException.
     */
    protected var context: ControlMap? = null
        private set

    protected fun putBoolean(obj: JSONObject, key: String, value: Boolean) {
        obj.put(key, value)
    }

    protected fun putControlId(obj: JSONObject, key: String, controlId: String) {
        obj.put(key, controlId)
    }

    /**
     * Written as a three-letter English month and the day, e.g. month 0, day 5 becomes "Jan 5";
     * getMonthDay reads the same form back.
     */
    protected fun putMonthDay(obj: JSONObject, key: String, dayOfMonth: DayOfMonth) {
        obj.put(key, formatMonthDay(dayOfMonth))
    }

    protected fun putMonthDays(obj: JSONObject, key: String, set: List<DayOfMonth>) {
        val array =
            JSONArray()
        for (dm in set) {
            array.put(formatMonthDay(dm))
        }
        obj.put(key, array)
    }

    protected fun putDouble(obj: JSONObject, key: String, value: Double) {
        obj.put(key, value)
    }

    protected fun putEnum(obj: JSONObject, key: String, enumValue: Enum<*>) {
        obj.put(key, enumValue.name)
    }

    /**
     * Stores constant names in the set's iteration order; getEnumSet turns them back into an
     * EnumSet of the given class.
     */
    protected fun putEnumSet(
        obj: JSONObject,
        key: String,
        enumSet: Set<Enum<*>>
    ) {
        val array =
            JSONArray()
        for (e in enumSet) {
            array.put(e.name)
        }
        obj.put(key, array)
    }

    protected fun putInt(obj: JSONObject, key: String, value: Int) {
        obj.put(key, value)
    }

    protected fun putLong(obj: JSONObject, key: String, value: Long) {
        obj.put(key, value)
    }

    protected fun putVariableReference(
        obj: JSONObject,
        key: String,
        profileVariableReference: ProfileVariableReference
    ) {
        obj.put(key, profileVariableReference.toJson())
    }

    protected fun putVariableValue(
        obj: JSONObject,
        key: String,
        variableType: VariableType,
        value: Any
    ) {
        obj.put(key, variableType.formatValue(value))
    }

    protected fun putString(obj: JSONObject, key: String, value: String) {
        obj.put(key, value)
    }

    /**
     * A null set writes no key at all, and getStringSet reads that back as null rather than as an
     * empty set.
     */
    protected fun putStringSet(obj: JSONObject, key: String, set: Set<String>?) {
        if (set == null) return
        val array =
            JSONArray()
        for (value in set) {
            array.put(value)
        }
        obj.put(key, array)
    }

    /**
     * Zero-padded 24-hour form, e.g. hour 8, minute 0 gives "08:00", which is the only shape
     * getTime accepts.
     */
    protected fun putTime(obj: JSONObject, key: String, hour: Int, minute: Int) {
        val value = String.format(Locale.US, "%02d:%02d", hour, minute)
        obj.put(key, value)
    }

    @Throws(ConfigException::class)
    fun deserialize(obj: JSONObject, context: ControlMap?): D {
        // Assigned before the type check, so context is replaced even when the check fails.
        this.context = context
        try {
            // The "type" field must equal the constructor enum's name exactly; if the field is
            // missing, a JSONException is raised and ends up as a ConfigException, like every
            // other JSON error from parseObject.
            if (type.name != obj.getString(TYPE)) {
                throw ConfigException("Unexpected type; expected: $type, actual: ${obj.getString(TYPE)}")
            }
            return parseObject(obj)
        } catch (e: JSONException) {
            throw ConfigException(e)
        }
    }

    protected fun getBoolean(obj: JSONObject, key: String): Boolean {
        return obj.getBoolean(key)
    }

    protected fun getBooleanOrDefault(obj: JSONObject, key: String, defValue: Boolean): Boolean {
        return obj.optBoolean(key, defValue)
    }

    @Throws(ConfigException::class)
    protected fun getControlId(
        obj: JSONObject,
        key: String,
        clazz: Class<out ControlConfig>
    ): String {
        val controlId = obj.getString(key)
        // Validation of the id is handed to the ControlMap with the required control class; the id
        // itself is returned unchanged.
        context!!.requireControl(controlId, clazz)
        return controlId
    }

    @Throws(ConfigException::class)
    protected fun getControlIdOf(
        obj: JSONObject,
        key: String,
        vararg allowedTypes: Class<*>
    ): String {
        val controlId = obj.getString(key)
        // Same as getControlId, except that the control may be of any one of the listed types.
        context!!.requireAnyControl(controlId, *allowedTypes)
        return controlId
    }

    /**
     * An unrecognised month name from parseMonthDay escapes as IllegalArgumentException, not
     * ConfigException.
     */
    protected fun getMonthDay(obj: JSONObject, key: String): DayOfMonth {
        return parseMonthDay(obj.getString(key))
    }

    protected fun getMonthDays(obj: JSONObject, key: String): Set<DayOfMonth> {
        val set =
            mutableSetOf<DayOfMonth>()
        val array = obj.getJSONArray(key)
        val sz: Int = array.length()
        for (i in 0 until sz) {
            val rep = array.getString(i)
            set.add(parseMonthDay(rep))
        }
        return set
    }

    protected fun getDouble(obj: JSONObject, key: String): Double {
        return obj.getDouble(key)
    }

    @Throws(ConfigException::class)
    protected fun <T : Enum<T>> getEnum(obj: JSONObject, key: String, enumClass: Class<T>): T {
        return parseEnum(enumClass, obj.getString(key))
    }

    @Throws(ConfigException::class)
    protected fun <T : Enum<T>> getEnumOrDefault(
        obj: JSONObject,
        key: String,
        enumClass: Class<T>,
        defaultValue: T
    ): T {
        // A missing key gives the default, while a present but unknown name still throws
        // ConfigException.
        val value = if (obj.has(key)) obj.getString(key) else null
        return if (value == null) defaultValue else parseEnum(enumClass, value)
    }

    @Throws(ConfigException::class)
    protected fun <T : Enum<T>> getEnumSet(
        obj: JSONObject,
        key: String,
        enumClass: Class<T>
    ): EnumSet<T> {
        val set =
            EnumSet.noneOf(enumClass)
        val array = obj.getJSONArray(key)
        val sz: Int = array.length()
        for (i in 0 until sz) {
            val rep = array.getString(i)
            set.add(parseEnum(enumClass, rep))
        }
        return set
    }

    protected fun getInt(obj: JSONObject, key: String): Int {
        return obj.getInt(key)
    }

    protected fun getLong(obj: JSONObject, key: String): Long {
        return obj.getLong(key)
    }

    @Throws(JSONException::class)
    protected fun getVariableReference(
        obj: JSONObject,
        key: String
    ): ProfileVariableReference {
        return ProfileVariableReference.Companion.fromJson(obj.getJSONObject(key))
    }

    @Throws(JSONException::class)
    protected fun getVariableValue(obj: JSONObject, key: String, variableType: VariableType): Any {
        val s = obj.getString(key)
        // A null result from parseValue, meaning the text could not be read as this VariableType,
        // becomes a JSONException, which deserialize reports as ConfigException.
        return variableType.parseValue(s) ?: throw JSONException("Missing value: $obj")
    }

    protected fun getString(obj: JSONObject, key: String): String {
        return obj.getString(key)
    }

    protected fun getStringSet(obj: JSONObject, key: String): Set<String>? {
        // An absent key yields null, which matches the skipped key in putStringSet; duplicate
        // strings collapse.
        if (!obj.has(key)) return null
        val array = obj.getJSONArray(key)
        val sz: Int = array.length()
        val set =
            mutableSetOf<String>()
        for (i in 0 until sz) {
            set.add(array.getString(i))
        }
        return set
    }

    @Throws(ConfigException::class)
    protected fun getTime(obj: JSONObject, key: String): IntArray {
        // parse from "08:00", "21:30", etc
        val time = obj.getString(key)
        // The pattern must match the whole string, with two-digit hours 00–23 and minutes 00–59,
        // so "8:00" and "24:00" are rejected.
        if (!timePattern.matcher(time).matches()) {
            throw ConfigException("Invalid time of day: $time")
        }
        // Fixed substring positions work because the pattern guarantees the layout, e.g. "21:30"
        // gives [21, 30].
        return intArrayOf(
            time.substring(0, 2).toInt(),
            time.substring(3, 5).toInt()
        )
    }

    fun serialize(data: D): JSONObject {
        try {
            val obj = JSONObject()
            writeFields(data, obj)
            // Subclass fields go in first; this check throws IllegalStateException if a subclass
            // wrote the reserved "type" key before the tag is added.
            check(!obj.has(TYPE))
            obj.put(TYPE, type.name)
            return obj
        } catch (e: JSONException) {
            // Unlike deserialize, JSON errors while writing are rethrown unchecked as
            // IllegalStateException.
            throw IllegalStateException(e)
        }
    }

    @Throws(ConfigException::class, JSONException::class)
    protected abstract fun parseObject(obj: JSONObject): D
    protected abstract fun writeFields(data: D, obj: JSONObject)

    companion object {
        private const val TYPE = "type"

        @Throws(ConfigException::class)
        fun <E : Enum<E>> parseType(typeClass: Class<E>, obj: JSONObject): E {
            val type = obj.getString(TYPE)
            return try {
                java.lang.Enum.valueOf(typeClass, type)
            } catch (e: IllegalArgumentException) {
                throw ConfigException("Unknown " + typeClass.simpleName + " type: " + type)
            }
        }

        private fun formatMonthDay(dayOfMonth: DayOfMonth): String {
            return String.format(Locale.US, "%s %d", monthNames[dayOfMonth.month], dayOfMonth.day)
        }

        // parse from "Jan 5", "Dec 31", etc
        private fun parseMonthDay(s: String): DayOfMonth {
            // Takes the first three characters as the month and everything from index 4 as the
            // day, so "Dec 31" gives month 11, day 31.
            val month = parseMonth(s.substring(0, 3))
            val day = s.substring(4).toInt()
            return DayOfMonth(day, month)
        }

        private val timePattern = Pattern.compile("([01][0-9]|2[0-3]):[0-5][0-9]")
        // Returns the zero-based index into monthNames, the same index formatMonthDay looks up,
        // comparing without regard to case; an unknown name throws IllegalArgumentException.
        private fun parseMonth(s: String): Int {
            for (i in monthNames.indices) {
                if (s.equals(monthNames[i], ignoreCase = true)) {
                    return i
                }
            }
            throw IllegalArgumentException(s)
        }

        private val monthNames =
            arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

        @Throws(ConfigException::class)
        private fun <T : Enum<T>> parseEnum(enumClass: Class<T>, name: String): T {
            return try {
                java.lang.Enum.valueOf(enumClass, name)
            } catch (e: IllegalArgumentException) {
                throw ConfigException("No such enum constant in " + enumClass.simpleName + ": " + name, e)
            }
        }
    }
}
