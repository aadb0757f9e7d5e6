/*
 * Runs one long scenario with a KNX gateway, local push servers and the app, all opened in one
 * try-with-resources block. Each step waits on counts of recorded gateway writes or messages, so
 * the steps depend on their order. A rule stored over the command server switches 1/1/1 on when a
 * variable turns true. Revision 2 switches it off at the next minute, and a TRIGGER_RULE broadcast
 * repeats that once externalAccess is on. An empty running-services list makes the watchdog start
 * the service. The main screen switch stops the command server and starts it again.
 */
package com.dalrovia.droidcontrol.schedule.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Switch;
import android.widget.TextView;

import com.dalrovia.aycontrol.scheduler.R;

import com.dalrovia.droidcontrol.schedule.AppRunner;
import com.dalrovia.droidcontrol.schedule.CommandClient;
import com.dalrovia.droidcontrol.schedule.MainActivity;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

import knxgateway.KnxGateway;
import pushservices.PushServices;

/**
 * The schedule service as the app starts it: rules stored over the command server turn true on a
 * profile variable and at a chosen minute, notify through the push services, run on a broadcast
 * while external access is on; the watchdog restarts the service, and turning the scheduler off on
 * the main screen closes the server until the user turns it on again.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * The first recipient has isFirebase true and goes out as a message to token1. The second has
     * isFirebase false and goes out to the endpoint given as its deviceToken.
     */
    private static final String RECIPIENTS = "[{\"type\":\"PUSH\",\"deviceName\":\"Phone\",\"deviceType\":\"ANDROID\",\"deviceToken\":\"token1\",\"isFirebase\":true},"
            + "{\"type\":\"PUSH\",\"deviceName\":\"Tablet\",\"deviceType\":\"IOS\",\"deviceToken\":\"arn:aws:sns:eu-west-1:1:endpoint/APNS/app/2\",\"isFirebase\":false}]";

    /**
     * The id is always presence, so each push replaces the same rule. Only revision, criterion and
     * actions vary.
     */
    private static byte[] rule(int revision, String criterion, String actions) {
        return ("{\"type\":\"CRITERION\",\"id\":\"presence\",\"revision\":" + revision + ",\"name\":\"Presence\",\"enabled\":true,"
                + "\"criterion\":" + criterion + ",\"actions\":" + actions + "}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Counts exact matches of one write, such as "1/1/1=01", in a copy of the gateway's list.
     */
    private static int writes(KnxGateway gateway, String write) {
        return (int) gateway.getWrites().stream().filter(write::equals).count();
    }

    /**
     * Sends only an ACTION_UP at 0,0. The test relies on this toggling the switch.
     */
    private static void tap(Switch view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Returns true when a TCP connect to the loopback port fails. The test uses this to tell that
     * the command server no longer listens.
     */
    private static boolean closed(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Test
    public void rulesFireNotifyAndRunOnBroadcasts() throws Exception {
        try (KnxGateway gateway = new KnxGateway(0); PushServices push = new PushServices(); AppRunner runner = new AppRunner()) {
            // The push server URLs are stored before startMain.
            PreferenceManager.getDefaultSharedPreferences(runner.app).edit()
                    .putString("snsEndpoint", push.getSnsEndpoint()).putString("fcmUrl", push.getFcmUrl()).commit();
            ActivityController<MainActivity> main = runner.startMain();
            ScheduleService service = runner.service(ScheduleService.class).get();
            int port = runner.serverPort();

            String variable;
            try (CommandClient client = new CommandClient("127.0.0.1", port)) {
                assertEquals("200 Data imported successfully", client.push("update profile home 1", AppRunner.data("profile.a3p", gateway.getPort())));
                variable = client.send("define variable user present BOOLEAN false").get(0).substring(4);
                // The criterion names the variable by the id returned from define. It holds when
                // that BOOLEAN equals "true".
                String criterion = "{\"type\":\"PROFILE_VARIABLE\",\"variable\":{\"id\":\"" + variable + "\",\"type\":\"BOOLEAN\"},\"operator\":\"EQUAL_TO\",\"value\":\"true\"}";
                String actions = "[{\"type\":\"SET_SWITCH\",\"control\":\"hall\",\"value\":true},"
                        + "{\"type\":\"NOTIFICATION\",\"message\":\"Welcome home\",\"sound\":\"DEFAULT\",\"recipients\":" + RECIPIENTS + "}]";
                assertEquals("200 Data imported successfully", client.push("push rule presence 1", rule(1, criterion, actions)));
                client.send("quit");
            }
            // Waits until a profile is active and the service has a realm before the variable is
            // changed.
            assertTrue(runner.await(() -> RuleManager.INSTANCE.getActiveProfile() != null && service.getRealm() != null, 10000));
            try (CommandClient client = new CommandClient("127.0.0.1", port)) {
                client.push("update profile home 1", new byte[0]); // selects the stored profile for this session
                // Setting present to true should give exactly one 01 write to 1/1/1 and one
                // message on each push server.
                assertEquals("200 Variable set", client.send("set variable " + variable + " present true").get(0));
            }
            assertTrue(gateway.getWrites().toString(), runner.await(() -> writes(gateway, "1/1/1=01") == 1, 10000));
            assertTrue(runner.await(() -> push.fcmMessages.size() == 1 && push.snsMessages.size() == 1, 10000));
            // The message itself is the failure text, so a mismatch shows what was sent.
            assertTrue(push.fcmMessages.get(0), push.fcmMessages.get(0).contains("\"to\":\"token1\"") && push.fcmMessages.get(0).contains("Welcome home"));
            assertTrue(push.snsMessages.get(0), push.snsMessages.get(0).startsWith("arn:aws:sns:eu-west-1:1:endpoint/APNS/app/2: ") && push.snsMessages.get(0).contains("Welcome home"));

            // A time criterion at the coming minute, which the scheduler's minute tick checks.
            String next = LocalTime.now().plusMinutes(1).format(DateTimeFormatter.ofPattern("HH:mm"));
            // The rule is due at the next HH:mm. At 10:15:40 the target is "10:16", about 20 s
            // away, but at 10:15:01 it is about 59 s away. The 65 s wait covers that worst case
            // plus the tick.
            try (CommandClient client = new CommandClient("127.0.0.1", port)) {
                // Each new session must select the stored profile again before pushing the rule.
                client.push("update profile home 1", new byte[0]);
                assertEquals("200 Data imported successfully", client.push("push rule presence 2",
                        rule(2, "{\"type\":\"TIME\",\"at\":\"" + next + "\"}", "[{\"type\":\"SET_SWITCH\",\"control\":\"hall\",\"value\":false}]")));
                client.send("quit");
            }
            assertTrue(gateway.getWrites().toString(), runner.await(() -> writes(gateway, "1/1/1=00") == 1, 65000));

            // TRIGGER_RULE runs the rule only while external access is on.
            Intent trigger = new Intent("com.dalrovia.droidcontrol.schedule.TRIGGER_RULE").putExtra("ruleName", "presence");
            // externalAccess is still off, so no second 00 write may appear. Awaiting a false
            // condition just waits the full second.
            runner.app.sendBroadcast(trigger);
            runner.await(() -> false, 1000);
            assertEquals(1, writes(gateway, "1/1/1=00"));
            PreferenceManager.getDefaultSharedPreferences(runner.app).edit().putBoolean("externalAccess", true).commit();
            // The main activity is paused and resumed after the preference changes and before the
            // second broadcast.
            main.pause().resume();
            runner.app.sendBroadcast(trigger);
            assertTrue(gateway.getWrites().toString(), runner.await(() -> writes(gateway, "1/1/1=00") == 2, 10000));

            // The watchdog's check, 30 s on, starts the schedule service once it no longer runs.
            shadowOf((ActivityManager) runner.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
            Thread.sleep(600); // past the half second the service lookup is cached for
            // Advances the main looper's clock by 31 s, past the 30 s check, and runs the work
            // that falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            Intent started;
            // Drains started services until it reaches the schedule service's start action or the
            // queue is empty. An empty queue leaves started null.
            do {
                started = shadowOf(runner.app).getNextStartedService();
            } while (started != null && !ScheduleService.getStartAction().equals(started.getAction()));
            assertTrue(started != null);

            // The main screen's switch, then Stop, turns the scheduler off; opening the screen again
            // leaves it off, and the switch turns it on again.
            Switch onOff = main.get().findViewById(R.id.onOffButton);
            TextView status = main.get().findViewById(R.id.connectionStatusTextView);
            tap(onOff);
            // Confirms the Stop choice in the dialog that the switch opens.
            AppRunner.clickPositive();
            // The switch must end unchecked yet enabled again, and the port must refuse
            // connections.
            assertTrue(runner.await(() -> closed(port) && !onOff.isChecked() && onOff.isEnabled(), 10000));
            assertEquals(main.get().getString(R.string.ecobutler_status_turned_off), status.getText().toString());
            // Reopening the screen must not restart the scheduler. The one-second wait gives it
            // the chance before the check.
            main.pause().resume();
            runner.await(() -> false, 1000);
            assertTrue(!service.isSchedulerRunning() && closed(port));
            // A second tap turns the scheduler on, with no confirm step, and the port accepts
            // connections again.
            tap(onOff);
            assertTrue(runner.await(() -> !closed(port), 10000));
        }
    }
}
