// Stand-in for the SOAP library's PropertyInfo (not served by any registry), under the names its
// callers use: d sets the name, g the value of one argument of a SOAP action.
package l.c.e;

public class i_2 {
    String name;
    Object value;

    public void d(String name) {
        this.name = name;
    }

    public void g(Object value) {
        this.value = value;
    }
}
