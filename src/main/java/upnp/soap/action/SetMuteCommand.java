/*
 * Builds a SetMute request for the RenderingControl path, where the boolean becomes the text 1 or
 * 0 under DesiredMute.
 */
package upnp.soap.action;

import l.c.e.i_2;
import l.c.e.j_2;

public class SetMuteCommand extends UpnpCommand {
  private final boolean mute;

  public SetMuteCommand(boolean mute) {
    super("SetMute", "/MediaRenderer/RenderingControl/Control");
    this.mute = mute;
    // This must follow the mute assignment because buildAction reads it; before that, mute is
    // still false.
    init();
  }

  @Override
  protected j_2 buildAction() {
    j_2 action = new j_2("urn:schemas-upnp-org:service:RenderingControl:1", "SetMute");
    i_2 instance = new i_2();
    instance.d("InstanceID");
    instance.g("0");
    action.t(instance);
    i_2 channel = new i_2();
    channel.d("Channel");
    channel.g("Master");
    action.t(channel);
    i_2 desiredMute = new i_2();
    desiredMute.d("DesiredMute");
    desiredMute.g(String.valueOf(mute ? 1 : 0));
    action.t(desiredMute);
    return action;
  }
}
