/*
 * Represents one command-server connection. Each incoming command line is mapped by CommandRouter
 * to a handler, which then has its arguments split and is executed. The session holds the profile
 * that every schedule handler requires, along with an activation flag. activateIfRequested calls
 * run() and afterwards updates that profile in RuleManager if activation was requested and
 * consumeDirty returns false.
 */
package com.dalrovia.droidcontrol.schedule.command;

import android.content.Context;

import app.server.protocol.ResponseCode;
import app.server.session.CommandHandler;
import app.server.session.CommandServerSession;
import app.server.session.CommandSession;
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;
import com.dalrovia.droidcontrol.schedule.rules.SchedulerException;
import com.dalrovia.util.UtilityException;

import java.io.IOException;
import java.net.Socket;

import kotlin.jvm.internal.Intrinsics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScheduleServerSession extends CommandServerSession {
    private static final Logger logger = LoggerFactory.getLogger("ScheduleServerSession");
    private boolean activationRequested;
    private final Context context;
    /**
     * Null until setProfile is called; the handlers in this package refuse to work while it is
     * null.
     */
    private ProfileKey profile;

    public ScheduleServerSession(Context context, Socket socket) throws IOException {
        super(socket);
        this.context = context;
    }

    @Override
    protected boolean handleCommand(String str, CommandSession commandSession) throws IOException {
        try {
            CommandHandler createHandler = CommandRouter.INSTANCE.createHandler(str, this.context, this);
            // A null handler means the router matched no command, and false is returned so the
            // caller can deal with it.
            if (createHandler != null) {
                createHandler.execute(commandSession, createHandler.splitArgs(str));
                return true;
            }
            return false;
        } catch (UtilityException e) {
            logger.error(Intrinsics.stringPlus("Invalid parameters while processing command '", str + '\''), (Throwable) e);
            commandSession.sendLine(ResponseCode.ERROR_PARAMETER_SYNTAX, Intrinsics.stringPlus("Invalid parameters: ", e.getMessage()));
            return true;
        } catch (SchedulerException e2) {
            logger.error(Intrinsics.stringPlus("Internal error while processing command '", str + '\''), (Throwable) e2);
            commandSession.sendLine(ResponseCode.ERROR_INTERNAL_ERROR, Intrinsics.stringPlus("Internal error: ", e2.getMessage()));
            return true;
        }
    }

    public final ProfileKey getProfile() {
        return this.profile;
    }

    public final void requestActivation() {
        this.activationRequested = true;
    }

    public final void activateIfRequested() throws IOException {
        // run() comes first, so the activation check happens only after it returns.
        run();
        if (this.activationRequested) {
            RuleManager instance = RuleManager.INSTANCE;
            // updateProfile is skipped whenever consumeDirty returns true. It is always passed
            // true here, because this branch is only reached when activationRequested is set.
            if (!instance.consumeDirty()) {
                try {
                    instance.updateProfile(this.profile, this.activationRequested);
                } catch (SchedulerException e) {
                    // Activation failures are only logged, so the method still returns normally.
                    logger.error("Could not activate profile " + this.profile, e);
                }
            }
        }
    }

    public final void setProfile(ProfileKey profileKey) {
        this.profile = profileKey;
    }
}
