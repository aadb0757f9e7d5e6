package com.dalrovia.droidcontrol.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import knxgateway.KnxGateway;

/**
 * The app as it starts: the companion pushes a profile and a rule over the command server, and on
 * quit the scheduler activates them; the rule fires and its switch write reaches the KNX gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulerEndToEndTest {

    @Test
    public void pushedProfileAndRuleRunAgainstTheGateway() throws Exception {
        try (KnxGateway gateway = new KnxGateway(0)) {
            AppRunner runner = new AppRunner();
            runner.startMain();

            try (CommandClient client = new CommandClient("127.0.0.1", runner.serverPort())) {
                assertTrue(client.greeting, client.greeting.startsWith("220 "));
                assertEquals("200 Data imported successfully", client.push("update profile home 1", AppRunner.data("profile.a3p", gateway.getPort())));
                assertEquals("200 Data imported successfully", client.push("push rule evening 1", AppRunner.data("rule.json", 0)));
                assertTrue(client.send("quit").get(0).startsWith("221"));
            }

            assertTrue(gateway.getWrites().toString(),
                    runner.await(() -> gateway.getWrites().contains("1/1/1=01"), 20000));
        }
    }
}
