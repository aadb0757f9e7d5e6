// Stand-in for the SOAP library's SoapFault (not served by any registry), under the name its
// callers use: a fault answered by the SOAP server.
package l.c;

import java.io.IOException;

public class d extends IOException {
    public d(String faultString) {
        super(faultString);
    }
}
