/*
 * Deletes a rule identified by id and revision from the session's selected profile. When the
 * deletion leaves that profile with no rules, the rule manager is marked dirty, its profile cache
 * is cleared and the session requests activation, all before the reply. After the OK line is sent,
 * every rule set is reloaded.
 */
package com.dalrovia.droidcontrol.schedule.command;

import app.server.protocol.ResponseCode;
import app.server.session.CommandHandler;
import app.server.session.CommandSession;
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;
import com.dalrovia.util.UtilityException;

import java.io.IOException;

public final class DeleteRuleHandler extends CommandHandler {

    private final ScheduleServerSession session;

    /**
     * Non-numeric text becomes -1, so the caller's single negative check rejects both "abc" and an
     * explicit "-2"; "0" passes.
     */
    private int parseRevision(String revision) {
        try {
            return Integer.parseInt(revision);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public DeleteRuleHandler(ScheduleServerSession session) {
        super();
        this.session = session;
    }

    @Override
    public void execute(CommandSession connection, String[] parameters) throws IOException {
        ProfileKey profile = session.getProfile();
        if (profile == null) {
            connection.sendLine(ResponseCode.ERROR_NOT_ALLOWED, "Update profile first");
            return;
        }
        // Two parameters are required: the rule id and the revision number as text.
        if (parameters == null || parameters.length != 2) {
            connection.sendLine(ResponseCode.ERROR_PARAMETER_SYNTAX, "Invalid number of parameters");
            return;
        }
        String id = parameters[0];
        int revision = parseRevision(parameters[1]);
        if (revision < 0) {
            connection.sendLine(ResponseCode.ERROR_PARAMETER_SYNTAX, "Invalid revision");
            return;
        }
        RuleManager ruleManager = RuleManager.INSTANCE;
        // A false result from deleteRule is reported as not found, whatever the reason. For
        // example, id "r1" with revision 3 produces "r1@3 does not exist".
        if (ruleManager.deleteRule(profile, id, revision)) {
            // The empty-profile follow-up runs only after a successful delete and before the
            // reply, so the client sees OK only once the cache has been reset.
            if (ruleManager.getRules(profile).isEmpty()) {
                ruleManager.markDirty();
                ruleManager.clearProfileCache();
                session.requestActivation();
            }
            connection.sendLine(ResponseCode.OK, "Rule deleted");
            // Reloading happens after the OK line has been written, so the client gets its answer
            // without waiting for the reload.
            ruleManager.reloadAll();
            return;
        }
        connection.sendLine(ResponseCode.ERROR_NOT_FOUND, id + "@" + revision + " does not exist");
    }

    @Override
    public String[] splitArgs(String command) throws UtilityException {
        return parseCommandParameters(command, "delete rule");
    }
}
