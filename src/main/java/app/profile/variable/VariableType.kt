package app.profile.variable

import app.control.criterion.ComparisonOperator

/**
 * Types of profile variables, stored by name. Timestamps are milliseconds held as Long; parseValue
 * gives null for text that does not fit the type.
 */
enum class VariableType {
    BOOLEAN,
    LONG,
    DOUBLE,
    STRING,
    TIMESTAMP;

    fun parseValue(text: String?): Any? = when (this) {
        BOOLEAN -> text?.lowercase()?.toBooleanStrictOrNull()
        LONG, TIMESTAMP -> text?.toLongOrNull()
        DOUBLE -> text?.toDoubleOrNull()
        STRING -> text
    }

    fun formatValue(value: Any?): String = value.toString()

    fun isInvalidValue(value: Any?): Boolean = when (this) {
        BOOLEAN -> value !is Boolean
        LONG, TIMESTAMP -> value !is Long
        DOUBLE -> value !is Double
        STRING -> value !is String
    }

    /**
     * Booleans are only compared for equality.
     */
    fun supportsOperator(operator: ComparisonOperator): Boolean =
        this != BOOLEAN || operator == ComparisonOperator.EQUAL_TO || operator == ComparisonOperator.NOT_EQUAL_TO

    companion object {
        fun fromName(name: String): VariableType? = values().firstOrNull { it.name == name }
    }
}
