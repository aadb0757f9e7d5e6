/*
 * Answers "pull rule <id>" by looking up that one rule in the session's profile through
 * RuleManager and sending its JSON as indented lines under COMPLETION. Requests without a profile,
 * with a parameter count other than one, or naming an unknown rule each get a single error line
 * instead.
 */
package com.dalrovia.droidcontrol.schedule.command;

import app.rule.Rule;
import app.server.protocol.ResponseCode;
import app.server.session.CommandHandler;
import app.server.session.CommandSession;
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;
import com.dalrovia.util.UtilityException;

import java.io.IOException;

import kotlin.text.StringsKt;

public final class PullRuleCommandHandler extends CommandHandler {
    private final ScheduleServerSession session;

    public PullRuleCommandHandler(ScheduleServerSession scheduleServerSession) {
        this.session = scheduleServerSession;
    }

    @Override
    public void execute(CommandSession commandSession, String[] strArr) throws IOException {
        ProfileKey profile = this.session.getProfile();
        if (profile == null) {
            commandSession.sendLine(ResponseCode.ERROR_NOT_ALLOWED, "Update profile first");
        } else if (strArr == null || strArr.length != 1) {
            commandSession.sendLine(ResponseCode.ERROR_PARAMETER_SYNTAX, "Invalid number of parameters");
        } else {
            String str = strArr[0];
            Rule findRule = RuleManager.INSTANCE.findRule(profile, str);
            if (findRule == null) {
                commandSession.sendLine(ResponseCode.ERROR_NOT_FOUND, "Rule does not exist");
                // Returning here keeps the not-found reply as the only line sent for this command.
                return;
            }
            try {
                // The one-space indent puts every JSON field on its own line, and each line
                // becomes a separate response line.
                String json = findRule.toJson().toString(1);
                commandSession.sendLines(ResponseCode.COMPLETION, StringsKt.split(json, new String[]{"\n"}, false, 0));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public String[] splitArgs(String str) throws UtilityException {
        String[] parameters = parseCommandParameters(str, "pull rule");
        return parameters;
    }
}
