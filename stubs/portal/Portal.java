package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor's licence and sign-in portal, which can't be had: an HTTP server on the
 * loopback address that refuses every request with a status the app's portal client reads
 * (getDeviceDescriptions and getLicense: bad credentials; registering, replacing an installation
 * and resetting a password: request failed). It never hands out a licence. Point the app's
 * setting "portalUrl" at getUrl().
 */
public final class Portal implements AutoCloseable {
    public static final String REFUSAL = "This portal stand-in refuses every request.";
    private final HttpServer server;
    /** The methods asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public Portal() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v3/", this::refuse);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v3/";
    }

    private void refuse(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api/v3/".length());
        requests.add(method);
        String code = method.equals("getDeviceDescriptions") || method.equals("getLicense") ? "PORTAL_BADCREDENTIALS" : "PORTAL_REQUESTFAILED";
        byte[] body = ("{\"Status\":{\"code\":\"" + code + "\",\"message\":{\"en\":\"" + REFUSAL + "\"}}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
