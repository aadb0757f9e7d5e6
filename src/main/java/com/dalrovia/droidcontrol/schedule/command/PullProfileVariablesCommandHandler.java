/*
 * Answers a "pull variables" command by sending the variables of the session's current profile,
 * each with its stored value, as indented JSON split into response lines. The command takes zero
 * or one parameter, and a single parameter narrows the output to that scope. The session must have
 * a profile set, and a JSON failure is rethrown unchecked instead of being sent to the client.
 */
package com.dalrovia.droidcontrol.schedule.command;

import app.profile.variable.ProfileVariable;
import app.profile.variable.ProfileVariableAndValue;
import app.profile.variable.ProfileVariableStore;
import app.server.protocol.ResponseCode;
import app.server.session.CommandHandler;
import app.server.session.CommandSession;
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;
import com.dalrovia.util.UtilityException;

import java.io.IOException;

import kotlin.text.StringsKt;

public final class PullProfileVariablesCommandHandler extends CommandHandler {
    private final ScheduleServerSession session;

    public PullProfileVariablesCommandHandler(ScheduleServerSession scheduleServerSession) {
        this.session = scheduleServerSession;
    }

    /**
     * Builds one array entry per variable by pairing it with the value the store holds for its id.
     * A null scope selects every variable, and any other scope goes through getVariablesInScope.
     * An empty selection yields an empty array.
     */
    private final org.json.JSONArray variablesToJson(ProfileVariableStore profileVariableStore, String str) {
        Iterable<ProfileVariable> allVariables = str == null ? profileVariableStore.getVariables() : profileVariableStore.getVariablesInScope(str);
        org.json.JSONArray jsonArray = new org.json.JSONArray();
        for (ProfileVariable profileVariable : allVariables) {
            Object value = profileVariableStore.getValue(profileVariable.getId());
            jsonArray.put(new ProfileVariableAndValue(profileVariable, value).toJson());
        }
        return jsonArray;
    }

    @Override
    public void execute(CommandSession commandSession, String[] strArr) throws IOException {
        ProfileKey profile = this.session.getProfile();
        if (profile == null) {
            commandSession.sendLine(ResponseCode.ERROR_NOT_ALLOWED, "Update profile first");
        } else if (strArr == null || strArr.length > 1) {
            commandSession.sendLine(ResponseCode.ERROR_PARAMETER_SYNTAX, "Invalid number of parameters");
        } else {
            String str = null;
            if (strArr.length != 0) {
                str = strArr[0];
            }
            ProfileVariableStore variables = RuleManager.INSTANCE.getVariables(profile);
            try {
                // toString(1) indents by one space per nesting level, so the JSON spans several
                // lines; splitting on newline turns each one into a separate line sent under
                // COMPLETION.
                String json = variablesToJson(variables, str).toString(1);
                commandSession.sendLines(ResponseCode.COMPLETION, StringsKt.split(json, new String[]{"\n"}, false, 0));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public String[] splitArgs(String str) throws UtilityException {
        // A UtilityException thrown while parsing reaches ScheduleServerSession.handleCommand,
        // which replies with a parameter syntax error.
        String[] parameters = parseCommandParameters(str, "pull variables");
        return parameters;
    }
}
