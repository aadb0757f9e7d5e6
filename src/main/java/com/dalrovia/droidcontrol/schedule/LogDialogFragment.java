/*
 * Builds the log dialog text by taking the base class's message and appending the rules of
 * RuleManager's active profile. It also supplies a fixed version name through getVersionName.
 */
package com.dalrovia.droidcontrol.schedule;

import com.dalrovia.droidcontrol.schedule.rules.ProfileKey;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;
import com.dalrovia.util.BaseLogDialogFragment;

import app.rule.Rule;

import kotlin.jvm.internal.Intrinsics;

/**
 * Log dialog whose message also lists the rules of the active profile.
 */
public final class LogDialogFragment extends BaseLogDialogFragment {
    private final String versionName = "1.9.6";

    @Override
    protected String getVersionName() {
        return this.versionName;
    }

    @Override
    public String buildMessageText(final String versionName) {
        Intrinsics.checkNotNullParameter(versionName, "versionName");

        final StringBuilder sb = new StringBuilder();
        // The base text comes first, so the rule section always follows it.
        final String message = super.buildMessageText(versionName);
        sb.append(message);

        final RuleManager ruleManager = RuleManager.INSTANCE;

        final ProfileKey activeProfile = ruleManager.getActiveProfile();

        // With no active profile, the result is exactly the base text and no Rules header is
        // added.
        if (activeProfile != null) {
            sb.append("\nRules:\n");
            sb.append("------\n");

            // Each rule is its toString() followed by a blank line. For example, two rules give
            // rule1, an empty line, rule2, an empty line.
            for (final Rule rule : ruleManager.getRules(activeProfile)) {
                sb.append(rule.toString());
                sb.append("\n");
                sb.append("\n");
            }
        }

        final String value = sb.toString();
        Intrinsics.checkNotNullExpressionValue(value,
                "StringBuilder().apply {\n\u2026   }\n        }.toString()");
        return value;
    }
}
