/*
 * Handles a listing command that sends a count of the current profile's rules followed by one line
 * per rule with its id and revision. When no profile is selected, it sends a single error line
 * instead.
 */
package com.dalrovia.droidcontrol.schedule.command

import com.dalrovia.droidcontrol.schedule.rules.RuleManager
import app.server.protocol.ResponseCode
import app.server.session.CommandHandler
import app.server.session.CommandSession
import java.io.IOException

/**
 * Returns the profile's rules as lines `count <n>` followed by one
 * `<id> <revision>` line per rule.
 */
class ListProfileVariableEntriesCommand(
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
        // The count line uses rules.size, so it matches the number of data lines that follow. An
        // empty rule set yields only `count 0`.
        val rules = RuleManager.getRules(profileName)
        val data = rules.map { "${it.getId()} ${it.getRevision()}" }
        connection.sendLines(ResponseCode.COMPLETION, listOf("count ${rules.size}") + data)
    }
}
