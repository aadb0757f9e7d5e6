// Stand-in for the SOAP library's SoapObject (not served by any registry), under the names its
// callers use: an element with a namespace, a name and its arguments in order (t adds one).
package l.c.e;

import java.util.ArrayList;
import java.util.List;

public class j_2 {
    final String namespace;
    final String name;
    final List<i_2> properties = new ArrayList<>();

    public j_2(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public void t(i_2 property) {
        properties.add(property);
    }
}
