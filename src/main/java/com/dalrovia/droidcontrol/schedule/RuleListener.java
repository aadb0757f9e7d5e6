package com.dalrovia.droidcontrol.schedule;

import app.rule.Rule;

/**
 * Callback that receives a {@link Rule}.
 */
public interface RuleListener {
    /**
     * @param rule the rule passed to the listener.
     */
    void onRuleUpdated(Rule rule);
}
