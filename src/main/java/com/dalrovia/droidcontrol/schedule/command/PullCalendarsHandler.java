/*
 * Answers the pull calendars command for a session that already has a selected profile. It
 * converts every calendar source entry to JSON, pretty-prints the resulting array with an indent
 * of 1, and sends each output line as a separate line under one COMPLETION response.
 */
package com.dalrovia.droidcontrol.schedule.command;

import app.calendar.CalendarMetaInfo;
import app.calendar.CalendarSources;
import app.server.protocol.ResponseCode;
import app.server.session.CommandHandler;
import app.server.session.CommandSession;
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;

public final class PullCalendarsHandler extends CommandHandler {

    private final ScheduleServerSession session;

    /**
     * Each entry is converted with its own toJson, and the order follows the set's iteration
     * order.
     */
    private JSONArray toJsonArray(Set<CalendarMetaInfo> calendars) {
        JSONArray array = new JSONArray();
        for (CalendarMetaInfo info : calendars) {
            array.put(info.toJson());
        }
        return array;
    }

    public PullCalendarsHandler(ScheduleServerSession session) {
        super();
        this.session = session;
    }

    @Override
    public void execute(CommandSession connection, String[] parameters) throws IOException {
        // The profile is only checked, not used, so that calendars can only be listed after a
        // profile has been selected.
        ProfileKey profile = session.getProfile();
        if (profile == null) {
            connection.sendLine(ResponseCode.ERROR_NOT_ALLOWED, "Update profile first");
            return;
        }
        CalendarSources sources = CalendarSources.companion.getInstance();
        Set<CalendarMetaInfo> calendars = sources.getCalendars();
        try {
            JSONArray jsonArray = toJsonArray(calendars);
            // Splitting the pretty-printed text on newlines gives one protocol line per JSON line.
            // Two calendars give "[", then the indented object lines, then "]", while an empty set
            // gives the single line "[]".
            List<String> data = StringsKt.split(jsonArray.toString(1), new String[]{ "\n" }, false, 0);
            connection.sendLines(ResponseCode.COMPLETION, data);
        } catch (JSONException e) {
            // A JSON error is rethrown unchecked instead of being sent to the client as an error
            // line.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] splitArgs(String command) {
        return null;
    }
}
