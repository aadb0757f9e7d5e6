/*
 * Provides lookup arrays that turn the ordinal of a CriterionType or ActionType constant into a
 * fixed case number, so switches on those enums can branch on small integers. Both arrays are
 * filled once in the static initializer and indexed by ordinal when the class loads. The numbering
 * therefore follows the order listed here, not the enum's declaration order.
 */
package com.dalrovia.droidcontrol.schedule.rules;

import app.control.action.ActionType;
import app.control.criterion.CriterionType;

/**
 * Ordinal lookup tables for switches over rule condition and action types.
 */
public final class RuleSwitchMaps {
    /**
     * Sized to the CriterionType constant count, with AND at 1 up to TIME_ELAPSED at 15, so TIME
     * gives 3. Any constant not listed keeps 0, which is outside the 1 to 15 range assigned here.
     */
    public static final int[] $SwitchMap$app$base$model$rule$condition$ConditionType = new int[CriterionType.values().length];
    public static final int[] $SwitchMap$app$base$model$rule$action$ActionType;

    static {
        $SwitchMap$app$base$model$rule$condition$ConditionType[CriterionType.AND.ordinal()] = 1;
        $SwitchMap$app$base$model$rule$condition$ConditionType[CriterionType.OR.ordinal()] = 2;
        $SwitchMap$app$base$model$rule$condition$ConditionType[CriterionType.TIME.ordinal()] = 3;
        $SwitchMap$app$base$model$rule$condition$ConditionType[CriterionType.TIME_RANGE.ordinal()] = 4;
        $SwitchMap$app$base$model$rule$condition$ConditionType[CriterionType.DAY_OF_WEEK.ordinal()] = 5;
        $SwitchMap$app$base$model$rule$condition$ConditionType[CriterionType.DATE_RANGE.ordinal()] = 6;
        $SwitchMap$app$base$model$rule$condition$ConditionType[CriterionType.SWITCH_IS.ordinal()] = 7;
        $SwitchMap$app$base$model$rule$condition$ConditionType[CriterionType.SLIDER_VALUE.ordinal()] = 8;
        $SwitchMap$app$base$model$rule$condition$ConditionType[CriterionType.VALUE_DISPLAY_VALUE.ordinal()] = 9;
        $SwitchMap$app$base$model$rule$condition$ConditionType[CriterionType.SUNRISE_SUNSET.ordinal()] = 10;
        $SwitchMap$app$base$model$rule$condition$ConditionType[CriterionType.SUN_AZIMUTH.ordinal()] = 11;
        $SwitchMap$app$base$model$rule$condition$ConditionType[CriterionType.SUN_ELEVATION.ordinal()] = 12;
        $SwitchMap$app$base$model$rule$condition$ConditionType[CriterionType.CALENDAR.ordinal()] = 13;
        $SwitchMap$app$base$model$rule$condition$ConditionType[CriterionType.PROFILE_VARIABLE.ordinal()] = 14;
        $SwitchMap$app$base$model$rule$condition$ConditionType[CriterionType.TIME_ELAPSED.ordinal()] = 15;
        // Numbers ActionType constants from SET_SWITCH at 1 to CLEAR_TIMESTAMP at 9, so WAIT gives
        // 5. A constant added to the enum but not listed here also reads as 0.
        $SwitchMap$app$base$model$rule$action$ActionType = new int[ActionType.values().length];
        $SwitchMap$app$base$model$rule$action$ActionType[ActionType.SET_SWITCH.ordinal()] = 1;
        $SwitchMap$app$base$model$rule$action$ActionType[ActionType.SET_SLIDER.ordinal()] = 2;
        $SwitchMap$app$base$model$rule$action$ActionType[ActionType.PUSH_BUTTON.ordinal()] = 3;
        $SwitchMap$app$base$model$rule$action$ActionType[ActionType.PUSH_BLINDS.ordinal()] = 4;
        $SwitchMap$app$base$model$rule$action$ActionType[ActionType.WAIT.ordinal()] = 5;
        $SwitchMap$app$base$model$rule$action$ActionType[ActionType.NOTIFICATION.ordinal()] = 6;
        $SwitchMap$app$base$model$rule$action$ActionType[ActionType.SET_PROFILE_VARIABLE.ordinal()] = 7;
        $SwitchMap$app$base$model$rule$action$ActionType[ActionType.SAVE_TIMESTAMP.ordinal()] = 8;
        $SwitchMap$app$base$model$rule$action$ActionType[ActionType.CLEAR_TIMESTAMP.ordinal()] = 9;
    }
}
