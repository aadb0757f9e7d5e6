// Stand-in for the SOAP library's HttpTransportSE (not served by any registry), under the names its
// callers use: c posts the envelope to the URL and parses the answer into it; with e (debug) set,
// f and g keep the request and the response as text.
package l.c.f;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import l.c.a;
import l.c.d;
import l.c.e.i_2;
import l.c.e.j_2;
import l.c.e.l_2;

/**
 * Posts the envelope's SOAP 1.1 XML to the URL with the given timeout for both connecting and
 * reading, adds the SOAPAction and extra headers, reads the plain or gzip answer, and parses the
 * first element in the Body into the envelope's bodyIn, or throws d for a Fault.
 */
public class b {
    private final String url;
    private final int timeout;
    public boolean e;
    public String f;
    public String g;

    public b(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void c(String soapAction, l_2 envelope, List<a> headers) throws IOException {
        byte[] request = envelope.write().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPAction", soapAction);
            for (a header : headers) {
                connection.setRequestProperty(header.key, header.value);
            }
            if (e) {
                f = new String(request, StandardCharsets.UTF_8);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            byte[] response;
            try (InputStream body = in) {
                response = body.readAllBytes();
            }
            if (e) {
                g = new String(response, StandardCharsets.UTF_8);
            }
            parse(envelope, response, status);
        } finally {
            connection.disconnect();
        }
    }

    private void parse(l_2 envelope, byte[] response, int status) throws IOException {
        Element answer;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response)).getDocumentElement();
            Element body = firstElement(root);
            while (body != null && !"Body".equals(body.getLocalName())) {
                body = nextElement(body);
            }
            answer = body == null ? null : firstElement(body);
        } catch (Exception ex) {
            throw new IOException("Invalid SOAP answer (HTTP " + status + ") from " + url, ex);
        }
        if (answer == null) {
            throw new IOException("Empty SOAP body (HTTP " + status + ") from " + url);
        }
        if ("Fault".equals(answer.getLocalName())) {
            Element faultString = (Element) answer.getElementsByTagName("faultstring").item(0);
            throw new d(faultString != null ? faultString.getTextContent() : answer.getTextContent());
        }
        j_2 body = new j_2(answer.getNamespaceURI(), answer.getLocalName());
        for (Element child = firstElement(answer); child != null; child = nextElement(child)) {
            i_2 property = new i_2();
            property.d(child.getLocalName());
            // Each answer child keeps only its text as a String, so nested elements are flattened,
            // unlike the SOAP library, which keeps them as nested objects.
            property.g(child.getTextContent());
            body.t(property);
        }
        envelope.bodyIn = body;
    }

    private static Element firstElement(Node parent) {
        return skipToElement(parent.getFirstChild());
    }

    private static Element nextElement(Node node) {
        return skipToElement(node.getNextSibling());
    }

    private static Element skipToElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }
}
