/*
 * Callbacks for a rule's start and end, each with a timestamp; the end callback also receives a
 * RuleException.
 */
package com.dalrovia.droidcontrol.schedule.service;

import app.rule.Rule;
import app.rule.RuleException;

public interface ScheduleListener {

    void onRuleStart(long timestamp, Rule rule);

    void onRuleEnd(long timestamp, Rule rule, RuleException error);
}
