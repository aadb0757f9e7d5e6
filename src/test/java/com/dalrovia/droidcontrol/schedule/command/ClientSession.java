package com.dalrovia.droidcontrol.schedule.command;

import static org.junit.Assert.assertTrue;

import com.dalrovia.droidcontrol.schedule.AppRunner;
import com.dalrovia.droidcontrol.schedule.CommandClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app started as it starts, with a companion client on this machine connected to its command
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientSession {
    protected AppRunner runner;
    protected CommandClient client;

    /** The data with its first revision 1 made revision 2. */
    protected static byte[] revision2(byte[] data) {
        return new String(data, java.nio.charset.StandardCharsets.UTF_8).replaceFirst("\"revision\": 1", "\"revision\": 2")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    @Before
    public void startApp() throws Exception {
        runner = new AppRunner();
        runner.startMain();
        client = new CommandClient("127.0.0.1", runner.serverPort());
        assertTrue(client.greeting.startsWith("220 Welcome"));
    }

    @After
    public void stopApp() throws Exception {
        client.close();
        runner.close();
    }
}
