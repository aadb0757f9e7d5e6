/*
 * Sends all rules of the session's profile as one JSON array, split into indented response lines.
 * The rules are copied into a mutable set first, and under a basic license with more than one rule
 * keepFirstEnabledRule trims that copy to a single rule before it is serialized. The command takes
 * no parameters: splitArgs returns null and execute never reads its arguments.
 */
package com.dalrovia.droidcontrol.schedule.command;

import app.rule.Rule;
import app.server.protocol.ResponseCode;
import app.server.session.CommandHandler;
import app.server.session.CommandSession;
import com.dalrovia.droidcontrol.license.LicenseManager;
import com.dalrovia.droidcontrol.license.LicenseType;
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PullRulesCommandHandler extends CommandHandler {
    private static final Logger logger = LoggerFactory.getLogger("PullRulesCommandHandler");
    private final ScheduleServerSession session;

    public PullRulesCommandHandler(ScheduleServerSession scheduleServerSession) {
        this.session = scheduleServerSession;
    }

    /**
     * The array follows the set's iteration order, and each element is the rule's own toJson
     * output.
     */
    private final org.json.JSONArray toJson(Set<? extends Rule> set) {
        org.json.JSONArray jsonArray = new org.json.JSONArray();
        Iterator<? extends Rule> it = set.iterator();
        while (it.hasNext()) {
            jsonArray.put(it.next().toJson());
        }
        return jsonArray;
    }

    private final boolean isBasicLicense() {
        return LicenseManager.INSTANCE.getLicense().getLicenseType() == LicenseType.BASIC;
    }

    // Keeps only the first enabled rule; if none is enabled, the first rule is kept.
    private final void keepFirstEnabledRule(Set<Rule> set) {
        logger.warn("Using basic license with more than one rule. Only transmitting first enabled rule");
        // Single pass: z records whether an enabled rule has been kept, and once it is true every
        // later rule is removed, enabled or not. For example, with [A disabled, B enabled, C
        // enabled], A is removed, B is kept and C is removed, leaving {B}.
        Iterator<Rule> it = set.iterator();
        Rule rule = null;
        boolean z = false;
        while (it.hasNext()) {
            Rule next = it.next();
            // The first rule seen is remembered even though it may be removed in the same step, so
            // it can be added back when no rule was enabled; with [A disabled, B disabled] both
            // are removed and A is re-added.
            if (rule == null) {
                rule = next;
            }
            if (!next.isEnabled() || z) {
                it.remove();
            } else {
                z = true;
            }
        }
        if (z) {
            return;
        }
        // The null check covers an empty set, although execute only calls this method when the set
        // holds more than one rule.
        if (rule != null) {
            set.add(rule);
        }
    }

    @Override
    public void execute(CommandSession commandSession, String[] strArr) throws IOException {
        ProfileKey profile = this.session.getProfile();
        if (profile == null) {
            commandSession.sendLine(ResponseCode.ERROR_NOT_ALLOWED, "Update profile first");
            return;
        }
        // toMutableSet makes a new set, so trimming for the license changes only what is sent and
        // not the rules RuleManager holds.
        Set<Rule> rules = CollectionsKt.toMutableSet(RuleManager.INSTANCE.getRules(profile));
        if (isBasicLicense() && rules.size() > 1) {
            keepFirstEnabledRule(rules);
        }
        org.json.JSONArray json = toJson(rules);
        try {
            String text = json.toString(1);
            commandSession.sendLines(ResponseCode.COMPLETION, StringsKt.split(text, new String[]{"\n"}, false, 0));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] splitArgs(String str) {
        // Null arguments are fine because execute ignores strArr entirely.
        return null;
    }
}
