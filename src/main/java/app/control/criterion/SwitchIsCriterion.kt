/*
 * Checks whether a control's switch value equals the expected state. The device is looked up by
 * controlId from the rule context and its switch value variable resolved; only a constant Boolean
 * value can match.
 */
package app.control.criterion

import app.rule.RuleContext
import app.rule.RuleException
import com.dalrovia.droidcontrol.config.control.SwitchConfig

/**
 * Criterion to check if a switch state matches a given value.
 */
class SwitchIsCriterion : ControlCriterion {
    // switch state to match
    val expected: Boolean

    constructor(controlId: String, groupId: String?, expected: Boolean) : super(CriterionType.SWITCH_IS, controlId, groupId) {
        this.expected = expected
    }

    private constructor(other: SwitchIsCriterion) : super(other) {
        this.expected = other.expected
    }

    override fun matches(context: RuleContext): Boolean {
        val dev = context.getDevice(controlId)
        // A device without a switch value variable fails the rule with a RuleException instead of
        // returning false.
        val mainVal = dev.resolve(SwitchConfig.VAR_SWITCH_VALUE) ?: throw RuleException("Not a switch: $controlId")
        // A value that is not constant, or not a Boolean, never matches, whatever the expected
        // state.
        if (mainVal.constant && mainVal.value is Boolean) {
            if ((mainVal.value as Boolean) == expected) {
                return true
            }
        }
        return false
    }

    override fun copy(): SwitchIsCriterion {
        return SwitchIsCriterion(this)
    }

    override fun toString(): String {
        return "SwitchIs{$controlId==$expected}"
    }
}
