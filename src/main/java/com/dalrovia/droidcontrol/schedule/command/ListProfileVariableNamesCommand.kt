/*
 * Handles a listing command that sends a count line followed by each entry returned by getScopes
 * on the current profile's variables. When no profile is selected, it sends a single error line
 * instead.
 */
package com.dalrovia.droidcontrol.schedule.command

import com.dalrovia.droidcontrol.schedule.rules.RuleManager
import app.server.protocol.ResponseCode
import app.server.session.CommandHandler
import app.server.session.CommandSession
import java.io.IOException

/**
 * Returns the names of the profile's variables as lines `count <n>` followed by
 * one name per line.
 */
class ListProfileVariableNamesCommand(
    private val session: ScheduleServerSession
) : CommandHandler() {

    /**
     * No arguments are parsed, and execute ignores the null it receives.
     */
    override fun splitArgs(command: String): Nothing? = null

    @Throws(IOException::class)
    override fun execute(connection: CommandSession, args: Array<String>?) {
        val profileName = session.getProfile()
        if (profileName == null) {
            connection.sendLine(ResponseCode.ERROR_NOT_ALLOWED, "Update profile first")
            return
        }
        val names = RuleManager.getVariables(profileName).getScopes().toTypedArray()
        // The names array is spread after the count line, so the reply has n + 1 lines. For
        // example, two scopes give `count 2` followed by each name on its own line.
        connection.sendLines(ResponseCode.COMPLETION, listOf("count ${names.size}", *names))
    }
}
