/*
 * Callbacks for a rule scan: one when the scan begins, and one per scanned profile with its
 * started rules and variable store.
 */
package com.dalrovia.droidcontrol.schedule.rules;

import app.profile.model.Profile;
import app.rule.Rule;
import app.profile.variable.ProfileVariableStore;

import java.util.Set;

public interface ScanListener
{

    void onScanStart();

    void onProfileScanned(Profile activeProfile, Set<? extends Rule> startedRules, ProfileVariableStore profileVariableStore, boolean isColdStart);
}
