/*
 * Builds the Pause request for the AVTransport path once, at construction, from the string pairs
 * InstanceID/0 and Speed/1, and takes no arguments.
 */
package upnp.soap.action;

import l.c.e.i_2;
import l.c.e.j_2;

public class PauseCommand extends UpnpCommand {
  public PauseCommand() {
    super("Pause", "/MediaRenderer/AVTransport/Control");
    init();
  }

  @Override
  protected j_2 buildAction() {
    j_2 action = new j_2("urn:schemas-upnp-org:service:AVTransport:1", "Pause");
    i_2 instance = new i_2();
    instance.d("InstanceID");
    instance.g("0");
    action.t(instance);
    i_2 speed = new i_2();
    speed.d("Speed");
    speed.g("1");
    action.t(speed);
    return action;
  }
}
