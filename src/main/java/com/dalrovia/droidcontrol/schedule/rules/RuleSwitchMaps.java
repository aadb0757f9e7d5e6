package com.dalrovia.droidcontrol.schedule.rules;

import app.control.action.ActionType;
import app.base.model.rule.condition.ConditionType;

/**
 * Ordinal lookup tables for switches over rule condition and action types.
 */
public final class RuleSwitchMaps {
    public static final int[] $SwitchMap$app$base$model$rule$condition$ConditionType = new int[ConditionType.values().length];
    public static final int[] $SwitchMap$app$base$model$rule$action$ActionType;

    static {
        $SwitchMap$app$base$model$rule$condition$ConditionType[ConditionType.AND.ordinal()] = 1;
        $SwitchMap$app$base$model$rule$condition$ConditionType[ConditionType.OR.ordinal()] = 2;
        $SwitchMap$app$base$model$rule$condition$ConditionType[ConditionType.TIME.ordinal()] = 3;
        $SwitchMap$app$base$model$rule$condition$ConditionType[ConditionType.TIME_RANGE.ordinal()] = 4;
        $SwitchMap$app$base$model$rule$condition$ConditionType[ConditionType.DAY_OF_WEEK.ordinal()] = 5;
        $SwitchMap$app$base$model$rule$condition$ConditionType[ConditionType.DATE_RANGE.ordinal()] = 6;
        $SwitchMap$app$base$model$rule$condition$ConditionType[ConditionType.SWITCH_IS.ordinal()] = 7;
        $SwitchMap$app$base$model$rule$condition$ConditionType[ConditionType.SLIDER_VALUE.ordinal()] = 8;
        $SwitchMap$app$base$model$rule$condition$ConditionType[ConditionType.VALUE_DISPLAY_VALUE.ordinal()] = 9;
        $SwitchMap$app$base$model$rule$condition$ConditionType[ConditionType.SUNRISE_SUNSET.ordinal()] = 10;
        $SwitchMap$app$base$model$rule$condition$ConditionType[ConditionType.SUN_AZIMUTH.ordinal()] = 11;
        $SwitchMap$app$base$model$rule$condition$ConditionType[ConditionType.SUN_ELEVATION.ordinal()] = 12;
        $SwitchMap$app$base$model$rule$condition$ConditionType[ConditionType.CALENDAR.ordinal()] = 13;
        $SwitchMap$app$base$model$rule$condition$ConditionType[ConditionType.PROFILE_VARIABLE.ordinal()] = 14;
        $SwitchMap$app$base$model$rule$condition$ConditionType[ConditionType.TIME_ELAPSED.ordinal()] = 15;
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
