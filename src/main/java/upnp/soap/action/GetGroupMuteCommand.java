/*
 * Builds the GetGroupMute request for the GroupRenderingControl path once, at construction, from
 * the string pairs InstanceID/0 and Channel/Master; it takes no value from its caller.
 */
package upnp.soap.action;

import l.c.e.i_2;
import l.c.e.j_2;

public class GetGroupMuteCommand extends UpnpCommand {
  public GetGroupMuteCommand() {
    super("GetGroupMute", "/MediaRenderer/GroupRenderingControl/Control");
    init();
  }

  @Override
  protected j_2 buildAction() {
    j_2 action = new j_2("urn:schemas-upnp-org:service:GroupRenderingControl:1", "GetGroupMute");
    i_2 instance = new i_2();
    instance.d("InstanceID");
    instance.g("0");
    action.t(instance);
    i_2 channel = new i_2();
    channel.d("Channel");
    channel.g("Master");
    action.t(channel);
    return action;
  }
}
