/*
 * Runs SoapClient against an HttpServer on a free loopback port. The server records each request's
 * SOAPAction header and body and answers with a fixed status and envelope. One test checks the
 * Play request and reads CurrentMute from a GetGroupMute answer. The other expects a 500 answer
 * holding a Fault element to surface as an IOException carrying its faultstring.
 */
package upnp.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import upnp.soap.action.GetGroupMuteCommand;
import upnp.soap.action.PlayCommand;

public class SoapClientTest {
    /**
     * The handler runs on the server's thread while the test reads on its own, hence
     * AtomicReference. Each request overwrites the last.
     */
    private final AtomicReference<String> received = new AtomicReference<>();
    private final AtomicReference<String> soapAction = new AtomicReference<>();
    private HttpServer server;

    /**
     * Returns host:port without a scheme, the form SoapClient takes. The answer is sent with its
     * exact length, and every path gets the same reply.
     */
    private String start(int status, String answer) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            soapAction.set(exchange.getRequestHeaders().getFirst("SOAPAction"));
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + body + "</s:Body></s:Envelope>";
    }

    @Test
    public void playIsPostedAndMuteStateIsRead() throws Exception {
        String host = start(200, envelope("<u:GetGroupMuteResponse xmlns:u=\"urn:schemas-upnp-org:service:"
                + "GroupRenderingControl:1\"><CurrentMute>1</CurrentMute></u:GetGroupMuteResponse>"));
        SoapClient client = new SoapClient(host);

        client.invoke(new PlayCommand());
        // The header value keeps its surrounding double quotes.
        assertEquals("\"urn:schemas-upnp-org:service:AVTransport:1#Play\"", soapAction.get());
        assertTrue(received.get(), received.get().contains("<u:Play xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
                + "<InstanceID>0</InstanceID><Speed>1</Speed></u:Play>"));

        // The same mute envelope answers both calls, so Play's result is not checked. For
        // GetGroupMute the client returns the CurrentMute text, "1".
        assertEquals("1", client.invoke(new GetGroupMuteCommand()));
        assertEquals("\"urn:schemas-upnp-org:service:GroupRenderingControl:1#GetGroupMute\"", soapAction.get());
    }

    @Test
    public void faultIsThrown() throws Exception {
        String host = start(500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring></s:Fault>"));
        IOException fault = assertThrows(IOException.class, () -> new SoapClient(host).invoke(new PlayCommand()));
        assertEquals("UPnPError", fault.getMessage());
    }
}
