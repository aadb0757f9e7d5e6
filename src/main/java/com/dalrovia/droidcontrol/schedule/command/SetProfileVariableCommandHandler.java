/*
 * Handles "set variable <name> <newName> [value]" to rename a variable of the session's profile,
 * set its value, or both. Every check comes before any change: profile set, parameter count,
 * variable existence, name clash and value parsing. A rejected command therefore leaves the store
 * untouched, and success is answered with OK.
 */
package com.dalrovia.droidcontrol.schedule.command;

import app.profile.variable.ProfileVariable;
import app.profile.variable.ProfileVariableStore;
import app.server.protocol.ResponseCode;
import app.server.session.CommandHandler;
import app.server.session.CommandSession;
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;
import com.dalrovia.util.UtilityException;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SetProfileVariableCommandHandler extends CommandHandler {
    private final ScheduleServerSession session;

    public SetProfileVariableCommandHandler(ScheduleServerSession scheduleServerSession) {
        this.session = scheduleServerSession;
    }

    @Override
    public void execute(CommandSession commandSession, String[] strArr) throws IOException {
        ProfileKey profile = this.session.getProfile();
        if (profile == null) {
            commandSession.sendLine(ResponseCode.ERROR_NOT_ALLOWED, "Update profile first");
        } else if (strArr == null || strArr.length < 2 || strArr.length > 3) {
            commandSession.sendLine(ResponseCode.ERROR_PARAMETER_SYNTAX, "Invalid number of parameters");
        } else {
            String str = strArr[0];
            ProfileVariableStore variables = RuleManager.INSTANCE.getVariables(profile);
            ProfileVariable findVariable = variables.findVariable(str);
            if (findVariable == null) {
                commandSession.sendLine(ResponseCode.ERROR_NOT_FOUND, Intrinsics.stringPlus("Profile variable does not exist: ", str));
                return;
            }
            String str2 = strArr[1];
            // The clash check is skipped when the new name equals the current one ignoring case.
            // In every other case the variable's own scope is searched ignoring case.
            if (!StringsKt.equals(str2, findVariable.getName(), true) && variables.containsVariableIgnoreCase(findVariable.getScope(), str2, str)) {
                commandSession.sendLine(ResponseCode.ERROR_REJECTED, Intrinsics.stringPlus("Name already exists: ", findVariable));
                return;
            }
            Object obj = null;
            if (strArr.length == 3) {
                // The value is parsed by the variable's own type, and a null result counts as
                // unparseable, which stops the command before anything is changed.
                obj = findVariable.getType().parseValue(strArr[2]);
                if (obj == null) {
                    commandSession.sendLine(ResponseCode.ERROR_PARAMETER_SYNTAX, Intrinsics.stringPlus("Invalid value: ", strArr[2]));
                    return;
                }
            }
            // Compared case-sensitively, unlike the clash check, so "Temp" to "temp" passes the
            // clash check and is still renamed.
            if (!Intrinsics.areEqual((Object) str2, (Object) findVariable.getName())) {
                variables.renameVariable(str, str2);
            }
            if (obj != null) {
                variables.setValue(str, obj);
            }
            // With two parameters and an unchanged name nothing is modified, yet OK is still sent.
            commandSession.sendLine(ResponseCode.OK, "Variable set");
        }
    }

    @Override
    public String[] splitArgs(String str) throws UtilityException {
        String[] parameters = parseCommandParameters(str, "set variable");
        return parameters;
    }
}
