/*
 * Tests a slider control's current value against a fixed threshold. matches looks up the control's
 * state in the rule context, resolves the slider-value variable and compares it only when it is
 * constant and a Double. It returns false in the other cases. A control with no slider value
 * throws RuleException.
 */
package app.control.criterion

import app.rule.RuleContext
import app.rule.RuleException
import com.dalrovia.droidcontrol.config.control.SliderConfig

class SliderValueCriterion : ControlCriterion {
    val operator: ComparisonOperator
    val threshold: Double

    constructor(controlId: String, context: String?, operator: ComparisonOperator, threshold: Double) : super(
        CriterionType.SLIDER_VALUE,
        controlId,
        context
    ) {
        this.operator = operator
        this.threshold = threshold
    }

    private constructor(other: SliderValueCriterion) : super(other) {
        operator = other.operator
        threshold = other.threshold
    }

    @Throws(RuleException::class)
    override fun matches(context: RuleContext): Boolean {
        val controlState = context.getDevice(controlId)

        val v = controlState.resolve(SliderConfig.VAR_SLIDER_VALUE)
            ?: throw RuleException("Not a slider: $controlId")

        // A non-constant value, or a constant of another type such as Integer, gives false rather
        // than an error. For example, a constant 0.5 tested GREATER_THAN 0.3 gives true.
        if (v.constant) {
            val v2 = v.value
            if (v2 is Double) {
                return when (operator) {
                    ComparisonOperator.LESS_THAN -> v2 < threshold
                    ComparisonOperator.LESS_OR_EQUAL -> v2 <= threshold
                    ComparisonOperator.GREATER_THAN -> v2 > threshold
                    ComparisonOperator.GREATER_OR_EQUAL -> v2 >= threshold
                    ComparisonOperator.EQUAL_TO -> v2 == threshold
                    ComparisonOperator.NOT_EQUAL_TO -> v2 != threshold
                }
            }
        }

        return false
    }

    override fun copy(): SliderValueCriterion = SliderValueCriterion(this)

    override fun toString(): String {
        // Joins the id, the operator's symbol and the threshold with no separators between them.
        return "SliderValue{" + controlId + operator.symbol() + threshold + "}"
    }
}
