// Stand-in for the SOAP library's SoapSerializationEnvelope (not served by any registry), under
// the names its callers use: d sets the outgoing body, n gives the answer's value (null for none,
// the value of a single answer argument, else the list of values). Only SOAP 1.1 is written.
package l.c.e;

import java.util.ArrayList;
import java.util.List;

public class l_2 {
    public j_2 bodyOut;
    public j_2 bodyIn;

    public l_2(int version) {
    }

    public void d(j_2 body) {
        bodyOut = body;
    }

    public Object n() {
        if (bodyIn == null || bodyIn.properties.isEmpty()) {
            return null;
        }
        if (bodyIn.properties.size() == 1) {
            return bodyIn.properties.get(0).value;
        }
        List<Object> values = new ArrayList<>();
        for (i_2 property : bodyIn.properties) {
            values.add(property.value);
        }
        return values;
    }

    /** The SOAP 1.1 envelope of the outgoing body. */
    public String write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
        xml.append("<u:").append(bodyOut.name).append(" xmlns:u=\"").append(escape(bodyOut.namespace)).append("\">");
        for (i_2 property : bodyOut.properties) {
            xml.append('<').append(property.name).append('>').append(escape(String.valueOf(property.value)))
                    .append("</").append(property.name).append('>');
        }
        return xml.append("</u:").append(bodyOut.name).append("></s:Body></s:Envelope>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
