/*
 * Creates a new variable in the session's selected profile and replies with the variable's
 * generated id. A profile must already be set on the session. The command must then carry exactly
 * four parameters: scope, name, a type name, and value text that the resolved type parses. Each
 * failed check sends a single error line and returns before the variable store is touched.
 */
package com.dalrovia.droidcontrol.schedule.command;

import app.profile.variable.ProfileVariable;
import app.profile.variable.ProfileVariableStore;
import app.profile.variable.VariableType;
import app.server.protocol.ResponseCode;
import app.server.session.CommandHandler;
import app.server.session.CommandSession;
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;
import com.dalrovia.util.UtilityException;

import java.io.IOException;
import java.util.UUID;

public final class DefineVariableHandler extends CommandHandler {

    private final ScheduleServerSession session;

    public DefineVariableHandler(ScheduleServerSession session) {
        this.session = session;
    }

    @Override
    public void execute(CommandSession connection, String[] parameters) throws IOException {
        String scope;
        String name;
        ProfileKey profile = session.getProfile();
        // The profile check comes first, so a client without a profile gets "Update profile first"
        // even when its parameters are also wrong.
        if (profile == null) {
            connection.sendLine(ResponseCode.ERROR_NOT_ALLOWED, "Update profile first");
            return;
        }
        if (parameters == null || parameters.length != 4) {
            connection.sendLine(ResponseCode.ERROR_PARAMETER_SYNTAX, "Invalid number of parameters");
            return;
        }
        scope = parameters[0];
        name = parameters[1];
        // An unknown type name resolves to null and is rejected here, before the value text is
        // looked at.
        VariableType type = VariableType.Companion.fromName(parameters[2]);
        if (type == null) {
            connection.sendLine(ResponseCode.ERROR_PARAMETER_SYNTAX, "Invalid type: " + parameters[2]);
            return;
        }
        // The value text is parsed by the chosen type; a null result means the text does not fit
        // that type, and the reply echoes the raw text.
        Object value = type.parseValue(parameters[3]);
        if(value == null) {
            connection.sendLine(ResponseCode.ERROR_PARAMETER_SYNTAX, "Invalid value: " + parameters[3]);
            return;
        }
        ProfileVariableStore store = RuleManager.INSTANCE.getVariables(profile);
        // The id is generated before the duplicate check, so a rejected attempt simply discards
        // it. The error message prints the variable object built with it.
        String id = UUID.randomUUID().toString();
        ProfileVariable profileVariable = new ProfileVariable(id, scope, name, type);
        // An existing scope and name pair blocks the definition, so repeating the same command a
        // second time gets ERROR_REJECTED instead of a second variable.
        if (store.containsVariableIgnoreCase(scope, name, null)) {
            connection.sendLine(ResponseCode.ERROR_REJECTED, "Name already exists: " + profileVariable);
            return;
        }
        store.defineVariable(profileVariable, value);
        // The success reply carries only the new id, which the client needs in order to address
        // the variable later.
        connection.sendLine(ResponseCode.COMPLETION, id);
    }

    @Override
    public String[] splitArgs(String command) throws UtilityException {
        // The keyword is passed along so that parseCommandParameters can take the parameters from
        // the text that follows it.
        return parseCommandParameters(command, "define variable");
    }
}
