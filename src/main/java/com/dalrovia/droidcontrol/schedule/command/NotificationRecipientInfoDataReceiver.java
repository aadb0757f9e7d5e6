/*
 * Receives pushed notification-recipient data into memory and hands the bytes to the rule
 * manager's validation in one of two modes. REGISTER mode calls validateRuleData and DELETE mode
 * calls validateBackupData. A SchedulerException from either call is logged and turned into a
 * false result.
 */
package com.dalrovia.droidcontrol.schedule.command;

import app.server.session.MemoryPushDataReceiver;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;
import com.dalrovia.droidcontrol.schedule.rules.SchedulerException;

import kotlin.NoWhenBranchMatchedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NotificationRecipientInfoDataReceiver extends MemoryPushDataReceiver {

    private static final Logger logger = LoggerFactory.getLogger("NotificationRecipientInfoDataReceiver");

    /**
     * The mode is fixed at construction and picks the validation call in importBytes.
     */
    private final Mode mode;

    public enum Mode {
        REGISTER,
        DELETE
    }

    public NotificationRecipientInfoDataReceiver(int length, Mode mode) {
        super(length);
        this.mode = mode;
    }

    @Override
    protected boolean importBytes(byte[] data) {
        boolean result;
        try {
            switch (mode) {
                case REGISTER:
                    result = RuleManager.INSTANCE.validateRuleData(data);
                    break;
                case DELETE:
                    result = RuleManager.INSTANCE.validateBackupData(data);
                    break;
                default:
                    // Cannot be reached while the enum has only these two constants; a null mode
                    // would already fail at the switch.
                    throw new NoWhenBranchMatchedException();
            }
        } catch (SchedulerException e) {
            logger.error("Could not load NotificationRecipientInfo.", e);
            result = false;
        }
        return result;
    }
}
