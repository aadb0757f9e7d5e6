/*
 * Builds a SetGroupVolume request for the GroupRenderingControl path, adding DesiredVolume as the
 * decimal text of volume (for example, 35 becomes "35"); no range check is made.
 */
package upnp.soap.action;

import l.c.e.i_2;
import l.c.e.j_2;

public class SetGroupVolumeCommand extends UpnpCommand {
  private final int volume;

  public SetGroupVolumeCommand(int volume) {
    super("SetGroupVolume", "/MediaRenderer/GroupRenderingControl/Control");
    this.volume = volume;
    // init must run after volume is assigned because buildAction reads it; called earlier, it
    // would see 0.
    init();
  }

  @Override
  protected j_2 buildAction() {
    j_2 action = new j_2("urn:schemas-upnp-org:service:GroupRenderingControl:1", "SetGroupVolume");
    i_2 instance = new i_2();
    instance.d("InstanceID");
    instance.g("0");
    action.t(instance);
    i_2 channel = new i_2();
    channel.d("Channel");
    channel.g("Master");
    action.t(channel);
    i_2 desiredVolume = new i_2();
    desiredVolume.d("DesiredVolume");
    desiredVolume.g(String.valueOf(volume));
    action.t(desiredVolume);
    return action;
  }
}
