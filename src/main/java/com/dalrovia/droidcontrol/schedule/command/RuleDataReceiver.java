/*
 * Collects the bytes of a pushed rule through MemoryPushDataReceiver and passes them to
 * RuleManager.importRule. The profile and rule key it uses are fixed when PushRuleCommandHandler
 * accepted the push.
 */
package com.dalrovia.droidcontrol.schedule.command;

import app.server.session.MemoryPushDataReceiver;
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey;
import com.dalrovia.droidcontrol.schedule.rules.RuleKey;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;
import com.dalrovia.droidcontrol.schedule.rules.SchedulerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RuleDataReceiver extends MemoryPushDataReceiver {
    private static final Logger logger = LoggerFactory.getLogger("RuleDataReceiver");
    private final ProfileKey profile;
    private final RuleKey rule;

    public RuleDataReceiver(ProfileKey profileKey, RuleKey ruleKey, int i) {
        super(i);
        this.profile = profileKey;
        this.rule = ruleKey;
    }

    @Override
    protected boolean importBytes(byte[] bArr) {
        try {
            return RuleManager.INSTANCE.importRule(this.profile, this.rule, bArr);
        } catch (SchedulerException e) {
            logger.warn("Could not load rule.", e);
            return false;
        }
    }
}
