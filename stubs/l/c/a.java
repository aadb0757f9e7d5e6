// Stand-in for the SOAP library's HTTP header property (not served by any registry), under the
// name its callers use: a header name and value sent with a SOAP call.
package l.c;

public class a {
    public final String key;
    public final String value;

    public a(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
