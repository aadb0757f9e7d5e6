package com.dalrovia.droidcontrol.schedule.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrovia.droidcontrol.schedule.AppRunner;
import com.dalrovia.droidcontrol.schedule.CommandClient;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A companion client on this machine against the command server the app starts.
 */
public class CommandServerTest extends ClientSession {
    private static String body(List<String> reply) {
        StringBuilder text = new StringBuilder();
        for (String line : reply) {
            text.append(line.substring(4)).append('\n');
        }
        return text.toString();
    }

    private File dir(String name) {
        return runner.app.getDir(name, 0);
    }

    @Test
    public void commandsStoreProfileRuleVariablesAndRecipients() throws Exception {
        JSONObject info = new JSONObject(client.send("info").get(0).substring(4));
        assertEquals(1, info.getInt("maxRules"));
        assertEquals(List.of("553 Update profile first"), client.send("list rules"));

        assertEquals("200 Data imported successfully", client.push("update profile home 1", AppRunner.data("profile.a3p", 3671)));
        assertTrue(new File(dir("profiles"), "home/profile.a3p").isFile());
        assertEquals("200 Data imported successfully", client.push("push rule evening 1", AppRunner.data("rule.json", 0)));
        assertEquals(List.of("250-count 1", "250 evening 1"), client.send("list rules"));
        assertEquals("evening", new JSONObject(body(client.send("pull rule evening"))).getString("id"));
        assertEquals(1, new JSONArray(body(client.send("pull rules"))).length());

        String id = client.send("define variable user present BOOLEAN true").get(0).substring(4);
        assertTrue(client.send("define variable user present BOOLEAN false").get(0).startsWith("550 Name already exists"));
        assertEquals(List.of("200 Variable set"), client.send("set variable " + id + " away false"));
        assertEquals(List.of("250-count 1", "250 user"), client.send("list scopes"));
        JSONObject variable = new JSONArray(body(client.send("pull variables"))).getJSONObject(0);
        assertEquals("away", variable.getJSONObject("variable").getString("name"));
        assertEquals("false", variable.getString("value"));
        assertEquals(List.of("200 Profile variable deleted"), client.send("delete variable " + id));

        byte[] recipient = "{\"type\":\"PUSH\",\"deviceName\":\"Phone\",\"deviceType\":\"ANDROID\",\"deviceToken\":\"t1\",\"isFirebase\":true}"
                .getBytes(StandardCharsets.UTF_8);
        assertEquals("200 Data imported successfully", client.push("push notification info", recipient));
        assertEquals("t1", new JSONObject(client.send("info").get(0).substring(4)).getJSONArray("notificationRecipients").getJSONObject(0).getString("deviceToken"));
        assertEquals("200 Data imported successfully", client.push("delete notification info", recipient));
        assertEquals(0, new JSONObject(client.send("info").get(0).substring(4)).getJSONArray("notificationRecipients").length());

        assertEquals(List.of("250 []"), client.send("pull calendars"));
        assertEquals(List.of("200 Rule deleted"), client.send("delete rule evening 1"));
        assertEquals(List.of("221 Adios!"), client.send("quit"));
    }
}
