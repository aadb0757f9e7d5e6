/*
 * Drives one client session across info, profile and rule upload, pulls, lists, profile variables,
 * notification recipients and calendars. It then waits for a KnxGateway on a free loopback port to
 * record a write of 01 to 1/1/1. A second session pushes revision 2 of the same profile and rule,
 * and a third deletes the rule. RULE_BACKUP_SAVED entries in the shared ProfileFilePrefs singleton
 * are counted across all three sessions.
 */
package com.dalrovia.droidcontrol.schedule.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrovia.droidcontrol.schedule.AppRunner;
import com.dalrovia.droidcontrol.schedule.CommandClient;
import com.dalrovia.droidcontrol.schedule.events.ProfileFilePrefs;
import com.dalrovia.droidcontrol.schedule.events.ScheduleEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import knxgateway.KnxGateway;

/**
 * A companion client on this machine against the command server the app starts; the profile it
 * pushed, once active, is updated to a new revision in a later session.
 */
public class CommandServerTest extends ClientSession {
    /**
     * Drops the first four characters of each line, the code and its separator such as "250-" or
     * "250 ". The lines are joined with newlines so the JSON body can be parsed.
     */
    private static String body(List<String> reply) {
        StringBuilder text = new StringBuilder();
        for (String line : reply) {
            text.append(line.substring(4)).append('\n');
        }
        return text.toString();
    }

    /**
     * Returns the runner application's private directory of that name. The 0 is the mode argument
     * of getDir.
     */
    private File dir(String name) {
        return runner.app.getDir(name, 0);
    }

    /**
     * Reads a singleton, so the count covers every session in this test, not just the current one.
     */
    private static long backups() {
        return ProfileFilePrefs.INSTANCE.getEntries().stream().filter(entry -> entry.getType() == ScheduleEvent.RULE_BACKUP_SAVED).count();
    }

    @Test
    public void commandsStoreProfileRuleVariablesAndRecipients() throws Exception {
        // Port 0 binds any free loopback UDP port. getPort() then passes that port into the
        // profile data pushed below.
        KnxGateway gateway = new KnxGateway(0);
        JSONObject info = new JSONObject(client.send("info").get(0).substring(4));
        assertEquals(1, info.getInt("maxRules"));
        // Before a profile is chosen in the session, listing rules is refused with 553.
        assertEquals(List.of("553 Update profile first"), client.send("list rules"));

        // The stored profile file lands under profiles/home in the app's private storage.
        assertEquals("200 Data imported successfully", client.push("update profile home 1", AppRunner.data("profile.a3p", gateway.getPort())));
        assertTrue(new File(dir("profiles"), "home/profile.a3p").isFile());
        assertEquals("200 Data imported successfully", client.push("push rule evening 1", AppRunner.data("rule.json", 0)));
        assertEquals(1, backups()); // from the profile of this session, not yet active
        assertEquals(List.of("250-count 1", "250 evening 1"), client.send("list rules"));
        assertEquals("evening", new JSONObject(body(client.send("pull rule evening"))).getString("id"));
        assertEquals(1, new JSONArray(body(client.send("pull rules"))).length());

        // The reply carries the new variable's id after the four-character prefix. The set and
        // delete commands address the variable by that id. The pull below shows that set gives it
        // the name away and the value false.
        String id = client.send("define variable user present BOOLEAN true").get(0).substring(4);
        assertTrue(client.send("define variable user present BOOLEAN false").get(0).startsWith("550 Name already exists"));
        assertEquals(List.of("200 Variable set"), client.send("set variable " + id + " away false"));
        assertEquals(List.of("250-count 1", "250 user"), client.send("list scopes"));
        JSONObject variable = new JSONArray(body(client.send("pull variables"))).getJSONObject(0);
        assertEquals("away", variable.getJSONObject("variable").getString("name"));
        assertEquals("false", variable.getString("value"));
        assertEquals(List.of("200 Profile variable deleted"), client.send("delete variable " + id));

        // The same JSON is sent with push and then with delete. The notificationRecipients list in
        // info grows to one entry, matched by deviceToken t1, and then is empty again.
        byte[] recipient = "{\"type\":\"PUSH\",\"deviceName\":\"Phone\",\"deviceType\":\"ANDROID\",\"deviceToken\":\"t1\",\"isFirebase\":true}"
                .getBytes(StandardCharsets.UTF_8);
        assertEquals("200 Data imported successfully", client.push("push notification info", recipient));
        assertEquals("t1", new JSONObject(client.send("info").get(0).substring(4)).getJSONArray("notificationRecipients").getJSONObject(0).getString("deviceToken"));
        assertEquals("200 Data imported successfully", client.push("delete notification info", recipient));
        assertEquals(0, new JSONObject(client.send("info").get(0).substring(4)).getJSONArray("notificationRecipients").length());

        assertEquals(List.of("250 []"), client.send("pull calendars"));
        assertEquals(List.of("221 Adios!"), client.send("quit"));
        // Waits up to 20 s after quit for the gateway to record 01 written to 1/1/1.
        assertTrue(runner.await(() -> gateway.getWrites().contains("1/1/1=01"), 20000));

        // The active profile updated to revision 2: the same session works on it, and it stays active with its rule.
        try (CommandClient second = new CommandClient("127.0.0.1", runner.serverPort())) {
            // revision2 rewrites only the first "revision": 1 in each file, so this is the same
            // profile and rule at revision 2.
            assertEquals("200 Data imported successfully", second.push("update profile home 2", revision2(AppRunner.data("profile.a3p", gateway.getPort()))));
            assertEquals("200 Data imported successfully", second.push("push rule evening 2", revision2(AppRunner.data("rule.json", 0))));
            assertEquals(List.of("250-count 1", "250 evening 2"), second.send("list rules"));
            assertEquals(2, new JSONObject(second.send("info").get(0).substring(4)).getJSONArray("profiles").getJSONObject(0).getInt("revision"));
            second.send("quit");
        }
        // Two 01 writes to 1/1/1 in all show the profile at revision 2 active with its rule. The
        // write list is printed if the wait fails.
        assertTrue(gateway.getWrites().toString(), runner.await(() -> gateway.getWrites().stream().filter("1/1/1=01"::equals).count() == 2, 20000));
        try (CommandClient third = new CommandClient("127.0.0.1", runner.serverPort())) {
            // An empty push of the stored revision selects the profile for this session. Its reply
            // is not checked.
            third.push("update profile home 2", new byte[0]);
            assertEquals(List.of("200 Rule deleted"), third.send("delete rule evening 2"));
        }
        // Two more backup entries were recorded after the first session, across the second and
        // third sessions.
        assertEquals(3, backups());
        gateway.close();
    }
}
