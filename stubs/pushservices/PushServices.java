package pushservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-ins for the two push services the app sends notifications through, which can't be had
 * here: Amazon SNS (the Publish action of its query API, answered as SNS answers it) and Firebase
 * Cloud Messaging (its legacy HTTP send). One HTTP server on the loopback address serves both,
 * prints each message and records it. Point the app's settings "snsEndpoint" and "fcmUrl" at
 * getSnsEndpoint() and getFcmUrl().
 */
public final class PushServices implements AutoCloseable {
    private final HttpServer server;
    /** Each SNS publish as "targetArn: message". */
    public final List<String> snsMessages = new CopyOnWriteArrayList<>();
    /** Each FCM request body (JSON). */
    public final List<String> fcmMessages = new CopyOnWriteArrayList<>();

    public PushServices() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sns", this::publish);
        server.createContext("/fcm/send", this::send);
        server.start();
    }

    public String getSnsEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sns";
    }

    public String getFcmUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fcm/send";
    }

    private void publish(HttpExchange exchange) throws IOException {
        String target = null;
        String message = null;
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            String value = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
            if (parts[0].equals("TargetArn")) {
                target = value;
            } else if (parts[0].equals("Message")) {
                message = value;
            }
        }
        snsMessages.add(target + ": " + message);
        System.out.println("SNS stand-in: publish to " + target + ": " + message);
        answer(exchange, "text/xml", "<PublishResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><PublishResult>"
                + "<MessageId>" + UUID.randomUUID() + "</MessageId></PublishResult><ResponseMetadata><RequestId>"
                + UUID.randomUUID() + "</RequestId></ResponseMetadata></PublishResponse>");
    }

    private void send(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        fcmMessages.add(body);
        System.out.println("FCM stand-in: send " + body);
        answer(exchange, "application/json", "{\"multicast_id\":1,\"success\":1,\"failure\":0,\"results\":[{\"message_id\":\""
                + UUID.randomUUID() + "\"}]}");
    }

    private static void answer(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
