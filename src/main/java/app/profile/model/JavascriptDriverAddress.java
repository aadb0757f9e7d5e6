/*
 * Connection of type JS that names a script driver by its title and keeps the driver's parameters
 * by name. The parameter map is stored as given, not copied, so a caller's later changes to it
 * show through getParameters.
 */
package app.profile.model;

import java.util.Map;

public class JavascriptDriverAddress extends Connection {

  private String title;
  private final Map<String, JavascriptParameter> parameters;

  public JavascriptDriverAddress(String connectionId, String address, String title, Map<String, JavascriptParameter> parameters,
      JavascriptDriverData javascriptDriverData) {
    super(ConnectionType.JS, connectionId, address);
    this.title = title;
    this.parameters = parameters;
  }

  public Map<String, JavascriptParameter> getParameters() {
    return parameters;
  }

  public String getTitle() {
    return title;
  }

}
