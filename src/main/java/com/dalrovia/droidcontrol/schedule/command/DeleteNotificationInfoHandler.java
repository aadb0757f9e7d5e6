package com.dalrovia.droidcontrol.schedule.command;

import app.server.session.PushDataCommandHandler;

/**
 * Pushed data is held in memory and handed to a DELETE-mode receiver. The command takes no
 * arguments.
 */
public final class DeleteNotificationInfoHandler extends PushDataCommandHandler {

    public DeleteNotificationInfoHandler() {
        super(10240);
    }

    @Override
    protected NotificationRecipientInfoDataReceiver createReceiver(int length) {
        return new NotificationRecipientInfoDataReceiver(length, NotificationRecipientInfoDataReceiver.Mode.DELETE);
    }

    @Override
    public String[] splitArgs(String command) {
        return null;
    }
}
