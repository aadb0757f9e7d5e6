/*
 * Scan listener whose callbacks do nothing. Its package-private constructor means only code in
 * this package can create one, such as the boot receiver's add-and-remove registration.
 */
package com.dalrovia.droidcontrol.schedule.service;

import app.profile.model.Profile;
import app.rule.Rule;
import app.profile.variable.ProfileVariableStore;

import com.dalrovia.droidcontrol.schedule.rules.ScanListener;

import java.util.Set;

public final class NoOpScanListener implements ScanListener
{
    NoOpScanListener()
    {
    }

    @Override
    public void onScanStart()
    {
        // ignored
    }

    @Override
    public void onProfileScanned(Profile activeProfile, Set<? extends Rule> startedRules, ProfileVariableStore profileVariableStore, boolean isColdStart)
    {
        // ignored
    }

}
