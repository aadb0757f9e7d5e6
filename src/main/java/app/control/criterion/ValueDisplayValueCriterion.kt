/*
 * Tests a value-display control's current value in one of two ways, chosen by the public
 * constructor. It either compares the value with a threshold through an operator, or evaluates the
 * expression of one of the control's display-text entries. matches first applies an optional
 * retrigger gate keyed on the control's lastChanged stamp. matchesValue then reads the constant
 * value, turns it into a Double and dispatches on mode. The gate keeps the last stamp in mutable
 * state, so calling matches has a side effect and each instance tracks its own history.
 */
package app.control.criterion

import app.rule.RuleContext
import app.rule.RuleException
import calc.expr.EvalException
import calc.expr.Evaluator
import calc.expr.Result
import calc.expr.VariableExpr
import calc.expr.VariableResolver
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig
import org.slf4j.LoggerFactory

class ValueDisplayValueCriterion : ControlCriterion {
    val mode: ValueDisplayMode
    /**
     * Null in MAPPING_INDEX mode, where threshold also stays 0.0. mappingIndex stays 0 in
     * COMPARISON_OPERATOR mode.
     */
    var operator: ComparisonOperator? = null
        private set
    var threshold = 0.0
        private set
    var mappingIndex = 0
        private set
    val retriggerable: Boolean
    /**
     * The lastChanged stamp seen at the previous retriggerable check. At -1 the first check passes
     * unless the stamp is itself -1.
     */
    private var lastValue: Long = -1

    constructor(
        controlId: String, context: String?, retriggerable: Boolean,
        operator: ComparisonOperator, threshold: Double
    ) : super(CriterionType.VALUE_DISPLAY_VALUE, controlId, context) {
        this.retriggerable = retriggerable
        mode = ValueDisplayMode.COMPARISON_OPERATOR
        this.operator = operator
        this.threshold = threshold
    }

    constructor(
        controlId: String, context: String?, retriggerable: Boolean,
        mappingIndex: Int
    ) : super(CriterionType.VALUE_DISPLAY_VALUE, controlId, context) {
        this.retriggerable = retriggerable
        mode = ValueDisplayMode.MAPPING_INDEX
        this.mappingIndex = mappingIndex
    }

    /**
     * lastValue is not copied, so a copy starts at -1 and treats the next stamp as new.
     */
    private constructor(other: ValueDisplayValueCriterion) : super(other) {
        retriggerable = other.retriggerable
        mode = other.mode
        operator = other.operator
        threshold = other.threshold
        mappingIndex = other.mappingIndex
    }

    @Throws(RuleException::class)
    override fun matches(context: RuleContext): Boolean {
        // With an unchanged stamp this returns false before the value is read, so a matching value
        // fires once per change. isNewValue stores the stamp even when the value then fails to
        // match.
        if (retriggerable && !isNewValue(context)) {
            return false
        }
        return matchesValue(context)
    }

    override fun copy(): ValueDisplayValueCriterion = ValueDisplayValueCriterion(this)

    /**
     * Booleans become 1.0 or 0.0. Any other non-number is logged and becomes -1.0, which still
     * gets compared; for example, GREATER_THAN 0 then gives false.
     */
    private fun toNumber(o: Any): Double {
        return when (o) {
            is Number -> {
                o.toDouble()
            }
            is Boolean -> {
                (if (o) 1 else 0).toDouble()
            }
            else -> {
                log.warn("Unhandled type for ValueDisplay: " + o.javaClass + " - " + o)
                -1.0
            }
        }
    }

    private fun matchesOperator(d: Double): Boolean {
        // operator is nullable, so the else branch also catches null, which is what it holds in
        // MAPPING_INDEX mode.
        return when (operator) {
            ComparisonOperator.LESS_THAN -> d < threshold
            ComparisonOperator.LESS_OR_EQUAL -> d <= threshold
            ComparisonOperator.GREATER_THAN -> d > threshold
            ComparisonOperator.GREATER_OR_EQUAL -> d >= threshold
            ComparisonOperator.EQUAL_TO -> d == threshold
            ComparisonOperator.NOT_EQUAL_TO -> d != threshold
            else -> throw IllegalStateException("Unhandled operator: $operator")
        }
    }

    private fun matchesDisplayText(d: Double, config: ValueDisplayConfig): Boolean {
        // mappingIndex must be a valid position in the control's displayTexts for this lookup to
        // succeed.
        val displayTextEntry = config.displayTexts[mappingIndex]
        try {
            // The entry's expression sees only the value variable, bound to d. An evaluation error
            // is logged and counts as no match instead of raising RuleException.
            if (Evaluator.evaluateBoolean(displayTextEntry.expression, ValueDisplayResolver(d)).value) {
                return true
            }
        } catch (e: EvalException) {
            log.error("Error evaluating expression", e)
        }
        return false
    }

    @Throws(RuleException::class)
    private fun matchesValue(context: RuleContext): Boolean {
        val controlState = context.getDevice(controlId)
        // The cast requires controlId to name a ValueDisplayConfig; any other config type throws
        // ClassCastException here.
        val config = context.findControl(controlId) as ValueDisplayConfig

        val value = controlState.resolve(ValueDisplayConfig.VAR_VALUE)
            ?: throw RuleException("Not a value display: $controlId")

        if (!value.constant) {
            return false
        }

        val d = toNumber(value.value)

        return when (mode) {
            ValueDisplayValueCriterion.ValueDisplayMode.COMPARISON_OPERATOR -> matchesOperator(d)
            ValueDisplayValueCriterion.ValueDisplayMode.MAPPING_INDEX -> matchesDisplayText(d, config)
        }
    }

    // True only when the control has changed since the previous check.
    private fun isNewValue(context: RuleContext): Boolean {
        val lastChanged = context.getDevice(controlId).lastChanged
        // For example, stamps 5, 5, 7 on successive checks give true, false, true.
        if (lastValue == lastChanged) {
            return false
        }
        lastValue = lastChanged
        return true
    }

    override fun toString(): String {
        return "ValueDisplayValue{" +
            ((if (mode == ValueDisplayMode.COMPARISON_OPERATOR)
                controlId + operator!!.symbol() + threshold
            else
                "$controlId=$mappingIndex") +
                if (retriggerable) ",retriggerable" else "") +
            "}"
    }

    /**
     * Answers only ValueDisplayConfig.VAR_VALUE, with a Result holding the given value and the
     * flag true. Every other variable resolves to null.
     */
    private class ValueDisplayResolver(private val value: Double) : VariableResolver {
        override fun resolve(p: VariableExpr): Result<*>? {
            return if (p == ValueDisplayConfig.VAR_VALUE) Result(value, true) else null
        }
    }

    enum class ValueDisplayMode {
        COMPARISON_OPERATOR, MAPPING_INDEX
    }

    companion object {
        private val log = LoggerFactory.getLogger("ValueDisplayValueCriterion")
    }
}
