/*
 * Maps a command line from a schedule server session to a new handler object by matching fixed
 * keywords, either exactly or as a case-sensitive prefix. Handlers that work on the session's
 * selected profile receive the session. InfoHandler receives the Android context, and the two
 * notification-info handlers receive neither. The branches are tested top to bottom and the first
 * match wins. A line that matches nothing yields null, so the caller has to handle that case.
 */
package com.dalrovia.droidcontrol.schedule.command;

import android.content.Context;

import app.server.session.CommandHandler;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class CommandRouter {

    /**
     * Single shared router; the private constructor prevents other instances, and the router keeps
     * no state between calls.
     */
    public static final CommandRouter INSTANCE = new CommandRouter();

    private CommandRouter() {}

    /**
     * Branch order matters. "pull rules" is tested for equality before the "pull rule" prefix,
     * because "pull rules" also starts with "pull rule"; swapping the two would send the exact
     * command to PullRuleCommandHandler. A line such as "pull rules x" fails the equality test and
     * still falls through to PullRuleCommandHandler.
     */
    public final CommandHandler createHandler(String command, Context context, ScheduleServerSession session) {
        CommandHandler handler = null;
        // Prefix branches are for commands that carry arguments after the keyword; exact-match
        // branches are for commands that take none.
        if (StringsKt.startsWith(command, "update profile", false)) {
            handler = new UpdateProfileCommandHandler(session);
        } else if (Intrinsics.areEqual(command, "info")) {
            handler = new InfoHandler(context);
        } else if (Intrinsics.areEqual(command, "list rules")) {
            handler = new ListProfileVariableEntriesCommand(session);
        } else if (Intrinsics.areEqual(command, "pull rules")) {
            handler = new PullRulesCommandHandler(session);
        } else if (StringsKt.startsWith(command, "pull rule", false)) {
            handler = new PullRuleCommandHandler(session);
        } else if (StringsKt.startsWith(command, "delete rule", false)) {
            handler = new DeleteRuleHandler(session);
        } else if (StringsKt.startsWith(command, "push rule", false)) {
            handler = new PushRuleCommandHandler(session);
        } else if (Intrinsics.areEqual(command, "push notification info")) {
            handler = new RegisterCommandHandler();
        } else if (Intrinsics.areEqual(command, "delete notification info")) {
            handler = new DeleteNotificationInfoHandler();
        } else if (Intrinsics.areEqual(command, "list scopes")) {
            handler = new ListProfileVariableNamesCommand(session);
        } else if (StringsKt.startsWith(command, "pull variables", false)) {
            handler = new PullProfileVariablesCommandHandler(session);
        } else if (StringsKt.startsWith(command, "define variable", false)) {
            handler = new DefineVariableHandler(session);
        } else if (StringsKt.startsWith(command, "set variable", false)) {
            handler = new SetProfileVariableCommandHandler(session);
        } else if (StringsKt.startsWith(command, "delete variable", false)) {
            handler = new DeleteProfileVariableCommand(session);
        } else if (Intrinsics.areEqual(command, "pull calendars")) {
            handler = new PullCalendarsHandler(session);
        }
        return handler;
    }
}
