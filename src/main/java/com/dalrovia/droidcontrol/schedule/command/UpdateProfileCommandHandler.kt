/*
 * Handles the "update profile" command: it checks the arguments and the licensed profile limit,
 * then compares the requested revision with the installed one. When the request is newer, or equal
 * with -f, the base push-data handler receives the profile through a temp-file writer. execute
 * must store the ProfileKey in pendingProfile before calling super.execute, because createReceiver
 * reads it. Once a transfer succeeds or the profile is found up to date, updated blocks any later
 * call on this handler.
 */
package com.dalrovia.droidcontrol.schedule.command

import app.server.protocol.ResponseCode
import app.server.session.CommandSession
import app.server.session.PushDataCommandHandler
import app.server.session.PushDataReceiver
import com.dalrovia.droidcontrol.license.LicenseManager
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey
import com.dalrovia.droidcontrol.schedule.rules.RuleManager
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.FileNotFoundException
import java.util.Arrays

class UpdateProfileCommandHandler(private val session: ScheduleServerSession) : PushDataCommandHandler(0x1E8480) {

    /**
     * createReceiver dereferences this with !!, so it must be set before the base class asks for a
     * receiver.
     */
    private var pendingProfile: ProfileKey? = null
    /**
     * Stays false after an out-dated or empty transfer, so the client can try again.
     */
    private var updated: Boolean = false

    /**
     * True only when an active profile exists and has at least one rule.
     */
    private val hasPendingUpdates: Boolean
        get() {
            val activeProfile = RuleManager.getActiveProfile()
            return activeProfile != null && RuleManager.getRules(activeProfile).any()
        }

    override fun splitArgs(command: String): Array<String> {
        return parseCommandParameters(command, "update profile")
    }

    /**
     * Accepts "<id> <revision>" or "-f <id> <revision>"; with two arguments -f is not checked, so
     * "-f 7" treats -f as the id.
     */
    private fun hasValidParameters(args: Array<String>): Boolean {
        val hasValidParams = args.size == 2 || args.size == 3 && args[0].equals("-f", ignoreCase = true)
        return hasValidParams
    }

    @Override
    override fun execute(connection: CommandSession, args: Array<String>?) {
        if (this.updated) {
            connection.sendLine(ResponseCode.ERROR_NOT_ALLOWED, "Profile has already been updated")
            return
        }

        val commandArgs = args

        if (commandArgs != null && this.hasValidParameters(commandArgs)) {
            val force = commandArgs.size == 3 && commandArgs[0].equals("-f", ignoreCase = true)
            // The id and revision are always the last two arguments, with or without -f.
            val profileId = commandArgs[commandArgs.size - 2]
            val revision = this.parseRevision(commandArgs[commandArgs.size - 1])

            if (revision < 0) {
                connection.sendLine(ResponseCode.ERROR_PARAMETER_SYNTAX, "Invalid revision")
                return
            }

            // Over the limit, a request is refused when the active profile has rules; otherwise
            // the rule cache is marked dirty and cleared, and the import goes on.
            if (!this.canAddProfile(profileId)) {
                if (this.hasPendingUpdates) {
                    connection.sendLine(ResponseCode.ERROR_LICENSE, "Maximum number of profiles exceeded")
                    return
                }

                RuleManager.markDirty()
                RuleManager.clearProfileCache()
            }

            val profileKey = ProfileKey(profileId, revision)
            this.pendingProfile = profileKey
            val revisionState = RuleManager.getProfileVersion(profileId)

            // Example with installed revision 5: request 6 transfers, 5 with -f transfers, 5 alone
            // is up to date, and 4 is out-dated.
            if (revisionState < revision || force && revisionState == revision) {
                super.execute(connection, null as Array<String>?)
                if (this.transferred > 0) {
                    this.session.setProfile(profileKey)
                    this.session.requestActivation()
                    this.updated = true
                }
            } else if (revisionState == revision) {
                connection.sendLine(ResponseCode.ERROR_ALREADY_IMPORTED, "Profile is up-to-date")
                this.session.setProfile(profileKey)
                this.updated = true
            } else {
                connection.sendLine(ResponseCode.ERROR_PROFILE_OUTDATED, "Client profile is out-dated")
            }
        } else {
            connection.sendLine(ResponseCode.ERROR_PARAMETER_SYNTAX, "Invalid number of parameters")
        }
    }

    /**
     * Counts the installed ids plus the new one as a set: with {A, B} installed and 2 allowed, A
     * passes and C (3 ids) fails.
     */
    private fun canAddProfile(profileId: String): Boolean {
        log.debug("Checking maximum number of profiles.")
        val currentProfileIds = RuleManager.getProfileIds().toMutableSet()
        log.debug("Installed profiles: " + Arrays.toString(currentProfileIds.toTypedArray()))
        currentProfileIds.add(profileId)
        val licenseInfo = LicenseManager.license
        val profilesCount = currentProfileIds.size
        log.debug("Total new number of profiles: $profilesCount")
        val allowedProfiles = licenseInfo.getSchedulerNumberOfProfiles()
        log.debug("Allowed profiles: $allowedProfiles")
        return profilesCount <= allowedProfiles
    }

    /**
     * Non-numeric or out-of-Int-range text gives -1, which execute rejects along with any negative
     * value.
     */
    private fun parseRevision(revisionStr: String): Int {
        var revision = -1

        try {
            revision = revisionStr.toInt()
        } catch (e: NumberFormatException) {
            // not a number: the revision stays -1
        }

        return revision
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger("UpdateProfileCommandHandler")
    }

    @Override
    override fun createReceiver(size: Int): PushDataReceiver? {
        try {
            return TempFileProfileWriter(this.pendingProfile!!, size)
        } catch (ffexc: FileNotFoundException) {
            log.warn("Error creating data receiver for profile " + this.pendingProfile)
        }
        return null
    }
}
