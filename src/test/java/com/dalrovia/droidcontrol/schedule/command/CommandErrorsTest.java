/*
 * Runs one session through commands the server must refuse, comparing only the reply code, then
 * opens a second connection once the profile is active. The profile and rule are stored
 * successfully first, so the later commands meet stored revisions and names.
 */
package com.dalrovia.droidcontrol.schedule.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrovia.droidcontrol.schedule.AppRunner;
import com.dalrovia.droidcontrol.schedule.CommandClient;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;

import org.junit.Test;

/**
 * The error replies of the command server the app starts, to a companion client on this machine.
 */
public class CommandErrorsTest extends ClientSession {
    @Test
    public void handlersAnswerErrors() throws Exception {
        // Only the prefix is compared, so the wording after the code can change without breaking
        // the test.
        assertTrue(client.send("frobnicate").get(0).startsWith("500 "));
        assertEquals("200 Data imported successfully", client.push("update profile home 1", AppRunner.data("profile.a3p", 3671)));
        // With revision 1 stored, revision 0 is expected to get 556 and a repeat of 1 to get 551.
        assertTrue(client.send("update profile home 0").get(0).startsWith("556 "));
        assertTrue(client.send("update profile home 1").get(0).startsWith("551 "));
        // The missing revision argument gives 501. The rule is then stored as revision 2, so
        // pushing revision 1 next is expected to get 550.
        assertTrue(client.send("push rule evening").get(0).startsWith("501 "));
        assertEquals("200 Data imported successfully", client.push("push rule evening 2", revision2(AppRunner.data("rule.json", 0))));
        assertTrue(client.send("push rule evening 1").get(0).startsWith("550 "));
        // A second rule name gets 555, the code the second-profile check below also expects.
        assertTrue(client.send("push rule other 1").get(0).startsWith("555 "));
        // Both an unknown rule and evening at revision 1 give 552, since revision 2 replaced it.
        assertTrue(client.send("pull rule nothing").get(0).startsWith("552 "));
        assertTrue(client.send("delete rule evening 1").get(0).startsWith("552 "));
        client.send("quit");
        // Once the profile with its rule is active, a second profile is over the licence's limit.
        assertTrue(runner.await(() -> RuleManager.INSTANCE.getActiveProfile() != null, 10000));
        // A fresh connection starts a new session with no profile selected yet.
        try (CommandClient second = new CommandClient("127.0.0.1", runner.serverPort())) {
            assertTrue(second.send("update profile other 1").get(0).startsWith("555 "));
        }
    }
}
