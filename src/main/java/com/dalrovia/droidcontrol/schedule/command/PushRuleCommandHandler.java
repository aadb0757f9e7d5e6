/*
 * Handles "push rule <id> <revision>" by checking the session profile, the parameter count, the
 * revision number and the license limit on rules per profile, then comparing the revision with the
 * stored rule state. Only a newer revision hands control to the PushDataCommandHandler superclass
 * to receive the data. The superclass then calls createReceiver, which builds a RuleDataReceiver
 * from the session profile and the RuleKey that execute stored in pendingRule. This makes execute
 * the required first step before any receiver can be created.
 */
package com.dalrovia.droidcontrol.schedule.command;

import app.server.protocol.ResponseCode;
import app.server.session.CommandSession;
import app.server.session.PushDataCommandHandler;
import com.dalrovia.droidcontrol.license.LicenseManager;
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey;
import com.dalrovia.droidcontrol.schedule.rules.RuleKey;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;
import com.dalrovia.util.UtilityException;

import java.io.IOException;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PushRuleCommandHandler extends PushDataCommandHandler {
    /**
     * Written by execute just before the revision comparison and read by createReceiver; it stays
     * null until a push passes the validation checks.
     */
    private RuleKey pendingRule;
    private final ScheduleServerSession session;

    public PushRuleCommandHandler(ScheduleServerSession scheduleServerSession) {
        super(100000);
        this.session = scheduleServerSession;
    }

    /**
     * Adds the pushed id to a copy of the existing ids, so replacing a rule does not raise the
     * count but a new id does. With a limit of 3 and ids {a,b,c}, pushing b gives 3 and is
     * allowed, while pushing d gives 4 and is rejected.
     */
    private final boolean withinRuleLimit(ProfileKey profileKey, String str) {
        Iterable<String> ruleIds = RuleManager.INSTANCE.getRuleIds(profileKey);
        Set<String> ids = CollectionsKt.toMutableSet(ruleIds);
        ids.add(str);
        return ids.size() <= LicenseManager.INSTANCE.getLicense().getSchedulerNumberOfRulesPerProfile();
    }

    /**
     * Returns -1 for text that is not a number or does not fit in an int. Because execute rejects
     * every negative result, an explicit "-5" is refused in the same way.
     */
    private final int parseRevision(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException unused) {
            return -1;
        }
    }

    @Override
    public void execute(CommandSession commandSession, String[] strArr) throws IOException {
        ProfileKey profile = this.session.getProfile();
        if (profile == null) {
            commandSession.sendLine(ResponseCode.ERROR_NOT_ALLOWED, "Update profile first");
        } else if (strArr == null || strArr.length != 2) {
            commandSession.sendLine(ResponseCode.ERROR_PARAMETER_SYNTAX, "Invalid number of parameters");
        } else {
            String str = strArr[0];
            int parseRevision = parseRevision(strArr[1]);
            if (parseRevision < 0) {
                commandSession.sendLine(ResponseCode.ERROR_PARAMETER_SYNTAX, "Invalid revision");
            } else if (!withinRuleLimit(profile, str)) {
                commandSession.sendLine(ResponseCode.ERROR_LICENSE, "Maximum number of rules per profile exceeded");
            } else {
                // Stored before the comparison so the key is in place when super.execute leads to
                // createReceiver.
                this.pendingRule = new RuleKey(str, parseRevision);
                int ruleState = RuleManager.INSTANCE.getRuleState(profile, str);
                // For example, with a stored state of 4, pushing revision 5 starts the transfer,
                // revision 4 is reported as already imported, and revision 3 is rejected as
                // out-dated.
                if (ruleState < parseRevision) {
                    // The superclass is given no arguments; the rule id and revision travel
                    // through pendingRule instead.
                    super.execute(commandSession, (String[]) null);
                } else if (ruleState == parseRevision) {
                    commandSession.sendLine(ResponseCode.ERROR_ALREADY_IMPORTED, "Rule is up-to-date");
                } else {
                    commandSession.sendLine(ResponseCode.ERROR_REJECTED, "Client rule is out-dated");
                }
            }
        }
    }

    @Override
    public String[] splitArgs(String str) throws UtilityException {
        String[] parameters = parseCommandParameters(str, "push rule");
        return parameters;
    }

    @Override
    protected RuleDataReceiver createReceiver(int i) {
        ProfileKey profile = this.session.getProfile();
        // checkNotNull throws if the profile or pendingRule is null, which happens when
        // createReceiver runs without a prior successful execute.
        Intrinsics.checkNotNull(profile);
        RuleKey ruleKey = this.pendingRule;
        Intrinsics.checkNotNull(ruleKey);
        return new RuleDataReceiver(profile, ruleKey, i);
    }
}
