/*
 * Builds a realm from a profile whose connections point at peers started in the test: an HTTP
 * server and a KNX gateway, each on a free port, and a UDP socket bound to loopback. Five writes
 * go out in one action list, and each peer is then checked for what it received. A read of two
 * datapoints follows, and their values come back as realm variables. The HTTP handler runs on the
 * server's own thread, so its log is a copy-on-write list and every check is polled.
 */
package com.dalrovia.droidcontrol.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrovia.droidcontrol.schedule.AppRunner;
import com.dalrovia.droidcontrol.schedule.preferences.Settings2;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.profile.model.ActionList;
import app.profile.model.ConfiguredLocaleProvider;
import app.profile.model.Profile;
import app.profile.parser.ProfileParser;
import calc.expr.LiteralExpr;
import calc.expr.VariableExpr;
import knxgateway.KnxGateway;

/**
 * A realm built by RealmManager from a profile with a KNX, HTTP, infrared, JavaScript and Sonos
 * connection: its writes and reads reach local peers on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    /**
     * Each entry is "METHOD URI body", so a GET with no body ends in a space, as the checks below
     * expect.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * Tries up to 200 times, 25 ms apart (about 5 s), idling the main looper after each sleep so
     * posted work runs. The final check decides the result, so a condition that turns true on the
     * last try still passes.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    @Test
    public void writesAndReadsReachLocalPeers() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress() when
        // the profile is rewritten.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            // Paths ending in /Control get a SOAP PlayResponse, because the Play action posts
            // there; every other path gets "ok".
            byte[] answer = (exchange.getRequestURI().getPath().endsWith("/Control")
                    ? "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<u:PlayResponse xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"/></s:Body></s:Envelope>"
                    : "ok").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        http.start();
        // Both peers take port 0 for a free port; the UDP socket is what the tv write's datagram
        // reaches.
        try (KnxGateway gateway = new KnxGateway(0); DatagramSocket infrared = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // AppRunner.data puts the gateway's port into devices.a3p, and the text's 8380 and
            // 8381 are then replaced by the HTTP and UDP ports, so every connection in the profile
            // targets these peers.
            byte[] data = new String(AppRunner.data("devices.a3p", gateway.getPort()), StandardCharsets.UTF_8)
                    .replace("8380", String.valueOf(http.getAddress().getPort()))
                    .replace("8381", String.valueOf(infrared.getLocalPort())).getBytes(StandardCharsets.UTF_8);
            // The same rewritten bytes are stored as links/profile.a3p under the app's profiles
            // directory, as well as being parsed directly below.
            File installed = new File(RuntimeEnvironment.getApplication().getDir("profiles", 0), "links/profile.a3p");
            installed.getParentFile().mkdirs();
            Files.write(installed.toPath(), data);
            Profile profile = new ProfileParser(ConfiguredLocaleProvider.INSTANCE).parse(new ByteArrayInputStream(data));

            Realm realm = RealmManager.Companion.getInstance().createRealm(profile, Settings2.Companion.getConfig());
            ActionList writes = new ActionList();
            writes.add(new ActionList.WriteAction(profile.getDatapoint("lamp"), new LiteralExpr(1)));
            writes.add(new ActionList.WriteAction(profile.getDatapoint("page"), new LiteralExpr("lamp/on")));
            writes.add(new ActionList.WriteAction(profile.getDatapoint("tv"), new LiteralExpr(new byte[] {1, 2})));
            writes.add(new ActionList.WriteAction(profile.getDatapoint("door"), new LiteralExpr("close")));
            writes.add(new ActionList.WriteAction(profile.getDatapoint("play"), new LiteralExpr(1)));
            // One call carries all five writes. Each write is checked by its own polled condition,
            // so they may arrive in any order.
            realm.executeAction(writes);

            // Besides the KNX write, the door write arrives as GET /js/door/close, so the
            // JavaScript connection goes through this HTTP server too.
            assertTrue(gateway.getWrites().toString(), await(() -> gateway.getWrites().contains("1/1/1=01")));
            assertTrue(requests.toString(), await(() -> requests.contains("GET /lamp/on ")));
            assertTrue(requests.toString(), await(() -> requests.contains("GET /js/door/close ")));
            assertTrue(requests.toString(), await(() -> requests.stream().anyMatch(r -> r.startsWith("POST /MediaRenderer/AVTransport/Control")
                    && r.contains("<u:Play xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"))));
            // Sixteen bytes are ample for the two written to tv, and only the received length is
            // compared. The 5 s timeout makes receive throw instead of blocking if no datagram
            // arrives.
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            infrared.setSoTimeout(5000);
            infrared.receive(packet);
            assertArrayEquals(new byte[] {1, 2}, Arrays.copyOf(packet.getData(), packet.getLength()));

            // The values arrive later, so each one is polled through getVariable until lamp reads
            // Boolean TRUE and door reads "open".
            realm.readAddresses(new java.util.HashSet<>(Arrays.asList(profile.getDatapoint("lamp"), profile.getDatapoint("door"))));
            assertTrue(await(() -> Boolean.TRUE.equals(realm.getVariable(new VariableExpr("addr", "lamp"), null).value)));
            assertTrue(await(() -> "open".equals(realm.getVariable(new VariableExpr("addr", "door"), null).value)));
            assertEquals("open", realm.getVariable(new VariableExpr("addr", "door"), null).value);
        } finally {
            // Runs even when an assertion fails; the 0 means exchanges still in progress are not
            // waited for.
            http.stop(0);
        }
    }
}
