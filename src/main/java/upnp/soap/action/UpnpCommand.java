package upnp.soap.action;

import l.c.e.j_2;
import l.c.e.l_2;

public abstract class UpnpCommand {
  private final String soapAction;
  private final String path;
  private boolean initialized;
  private l_2 request;

  UpnpCommand(String actionName, String path) {
    // The service is the one the control path names. For example, Play on
    // /MediaRenderer/AVTransport/Control gives the quoted string
    // urn:schemas-upnp-org:service:AVTransport:1#Play.
    this.soapAction = String.format("\"urn:schemas-upnp-org:service:%s:1#%s\"", path.split("/")[2], actionName);
    this.path = path;
  }

  public String getSoapAction() {
    return soapAction;
  }

  public String getPath() {
    return path;
  }

  protected abstract j_2 buildAction();

  public l_2 getRequest() {
    if (!initialized) {
      throw new IllegalStateException("Command not initialized.");
    }
    return request;
  }

  /**
   * This calls buildAction, so subclasses assign their own fields first and call this last in
   * their constructor. getRequest throws until then.
   */
  void init() {
    request = new l_2(110);
    j_2 action = buildAction();
    request.d(action);
    initialized = true;
  }
}
