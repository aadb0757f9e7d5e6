/*
 * Single-method test that decides whether a given rule is accepted.
 */
package com.dalrovia.droidcontrol.schedule.rules;

import app.rule.Rule;

public interface RuleMatcher
{
    public boolean matches(Rule r);
}
