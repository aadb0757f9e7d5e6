/*
 * Stores pushed rule data in a new uniquely named .tmp file under the app's files directory, then
 * imports rules from that file into the profile given at construction. The result of the import is
 * returned as the result of the push.
 */
package com.dalrovia.droidcontrol.schedule.command;

import app.analytics.AppContext;
import app.server.session.FilePushDataReceiver;
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.UUID;

public final class TempFileProfileWriter extends FilePushDataReceiver {

    private final ProfileKey profile;

    public TempFileProfileWriter(ProfileKey profileReference, int length)
            throws FileNotFoundException {
        super(length);
        profile = profileReference;
    }

    @Override
    protected File createFile() {
        // A random UUID name keeps concurrent pushes from writing to the same temporary file.
        return new File(AppContext.getContext().getFilesDir(), UUID.randomUUID().toString() + ".tmp");
    }

    @Override
    protected boolean importFile(File file) {
        // The target profile is taken from construction, not from the session at import time, so
        // the rules go to the profile that was current when the push began.
        return RuleManager.INSTANCE.importRulesFromFile(file, profile);
    }
}
