/*
 * Decides whether a profile variable's current value stands in a chosen relation to a fixed value.
 * The constructor checks once that the operator and value suit the variable's type. matches then
 * reads the live value from the rule context and checks it against the type again. checkValue then
 * dispatches on that type to one typed comparison. copy builds a new criterion with the same
 * operator and value through the private constructor.
 */
package app.control.criterion

import app.profile.variable.ProfileVariableReference
import app.profile.variable.VariableType
import app.rule.RuleContext
import app.rule.RuleException

class ProfileVariableCriterion : ValueCriterion {
    val operator: ComparisonOperator
    val value: Any

    constructor(profileVariableReference: ProfileVariableReference, operator: ComparisonOperator?, value: Any?) : super(
        CriterionType.PROFILE_VARIABLE,
        profileVariableReference
    ) {
        // A null operator or value, an operator the type does not support, or a value the type
        // rejects throws IllegalArgumentException, so a built criterion holds a pair its type
        // accepted.
        require(operator != null && value != null)
        val type = profileVariableReference.type
        require(type.supportsOperator(operator) && !type.isInvalidValue(value))

        this.operator = operator
        this.value = value
    }

    private constructor(other: ProfileVariableCriterion) : super(other) {
        operator = other.operator
        value = other.value
    }

    @Throws(RuleException::class)
    override fun matches(context: RuleContext): Boolean {
        // A missing or rejected live value throws RuleException instead of giving false, so the
        // caller sees the failure.
        val o = context.getValue(subject) ?: throw RuleException("Value is null: $subject")

        if (subject.type.isInvalidValue(o)) {
            throw RuleException("Invalid value for $subject: $o")
        }

        return checkValue(o)
    }

    override fun copy(): ProfileVariableCriterion = ProfileVariableCriterion(this)

    /**
     * Both the live value and the stored value are cast to the Kotlin type matching the variable
     * type. Any type not listed falls to the Long branch, so such a variable must hold Long values
     * or the cast throws ClassCastException.
     */
    private fun checkValue(o: Any): Boolean {
        return when (subject.type) {
            VariableType.BOOLEAN -> {
                matchesBoolean(o as Boolean)
            }
            VariableType.LONG -> {
                matchesLong(o as Long)
            }
            VariableType.DOUBLE -> {
                matchesDouble(o as Double)
            }
            VariableType.STRING -> {
                matchesString(o as String)
            }
            else -> {
                matchesLong(o as Long)
            }
        }
    }

    /**
     * Only EQUAL_TO and NOT_EQUAL_TO are handled for booleans; any other operator reaching here
     * throws IllegalStateException.
     */
    private fun matchesBoolean(a: Boolean): Boolean {
        val b = value as Boolean
        return when (operator) {
            ComparisonOperator.EQUAL_TO -> a == b
            ComparisonOperator.NOT_EQUAL_TO -> a != b
            else -> throw IllegalStateException()
        }
    }

    /**
     * Equality is exact, so a live value of 0.1 + 0.2 compared EQUAL_TO against 0.3 gives false.
     */
    private fun matchesDouble(a: Double): Boolean {
        val threshold = value as Double
        return when (operator) {
            ComparisonOperator.LESS_THAN -> a < threshold
            ComparisonOperator.LESS_OR_EQUAL -> a <= threshold
            ComparisonOperator.GREATER_THAN -> a > threshold
            ComparisonOperator.GREATER_OR_EQUAL -> a >= threshold
            ComparisonOperator.EQUAL_TO -> a == threshold
            ComparisonOperator.NOT_EQUAL_TO -> a != threshold
        }
    }

    private fun matchesLong(a: Long): Boolean {
        val threshold = value as Long
        return when (operator) {
            ComparisonOperator.LESS_THAN -> a < threshold
            ComparisonOperator.LESS_OR_EQUAL -> a <= threshold
            ComparisonOperator.GREATER_THAN -> a > threshold
            ComparisonOperator.GREATER_OR_EQUAL -> a >= threshold
            ComparisonOperator.EQUAL_TO -> a == threshold
            ComparisonOperator.NOT_EQUAL_TO -> a != threshold
        }
    }

    private fun matchesString(a: String): Boolean {
        val threshold = value as String
        // Strings are compared ignoring case.
        val r = String.CASE_INSENSITIVE_ORDER.compare(a, threshold)
        // The sign of r gives the order. For a = "apple" and threshold "Banana", r is negative, so
        // LESS_THAN matches. For "ABC" against "abc", r is 0, so EQUAL_TO matches.
        return when (operator) {
            ComparisonOperator.LESS_THAN -> r < 0
            ComparisonOperator.LESS_OR_EQUAL -> r <= 0
            ComparisonOperator.GREATER_THAN -> r > 0
            ComparisonOperator.GREATER_OR_EQUAL -> r >= 0
            ComparisonOperator.EQUAL_TO -> r == 0
            ComparisonOperator.NOT_EQUAL_TO -> r != 0
        }
    }

    override fun toString(): String {
        return "ProfileVariable{" +
            "profileVariableReference=" + subject +
            ", operator=" + operator +
            ", value=" + value +
            '}'
    }
}
