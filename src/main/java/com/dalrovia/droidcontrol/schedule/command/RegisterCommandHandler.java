/*
 * Accepts a parameterless registration push and hands the received bytes to a
 * NotificationRecipientInfoDataReceiver working in REGISTER mode.
 */
package com.dalrovia.droidcontrol.schedule.command;

import app.server.session.PushDataCommandHandler;

public final class RegisterCommandHandler extends PushDataCommandHandler {
    public RegisterCommandHandler() {
        super(10240);
    }

    @Override
    protected NotificationRecipientInfoDataReceiver createReceiver(int i) {
        // The int passed in by the superclass is forwarded unchanged to the receiver.
        return new NotificationRecipientInfoDataReceiver(i, NotificationRecipientInfoDataReceiver.Mode.REGISTER);
    }

    @Override
    public String[] splitArgs(String str) {
        return null;
    }
}
