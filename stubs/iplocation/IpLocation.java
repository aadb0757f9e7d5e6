package iplocation;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the IP geolocation service the location lookup asks, which can't place a client on
 * this machine's loopback: an HTTP server on the loopback address that answers every GET with the
 * coordinates it was given, as {"lat":…,"lon":…}. Point the app's setting "locationLookupUrl" at
 * getUrl().
 */
public final class IpLocation implements AutoCloseable {
    private final HttpServer server;

    public IpLocation(double latitude, double longitude) throws IOException {
        byte[] body = ("{\"status\":\"success\",\"lat\":" + latitude + ",\"lon\":" + longitude + "}").getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/json", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/json";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
