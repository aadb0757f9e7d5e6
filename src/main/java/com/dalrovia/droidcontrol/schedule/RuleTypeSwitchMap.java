/*
 * Maps each RuleType ordinal to a case number: CRITERION gets 1, and every other type gets 0.
 */
package com.dalrovia.droidcontrol.schedule;

import app.rule.RuleType;

public final class RuleTypeSwitchMap {
  public static final int[] $SwitchMap$app$core$model$rule$RuleType = new int[RuleType.values().length];

  static {
    $SwitchMap$app$core$model$rule$RuleType[RuleType.CRITERION.ordinal()] = 1;
  }
}
