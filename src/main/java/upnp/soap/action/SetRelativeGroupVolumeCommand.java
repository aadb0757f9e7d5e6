/*
 * Base for relative group volume changes: the signed adjustment is sent as Adjustment text (for
 * example, -5 as "-5"), and the package-private constructor keeps subclasses inside this package.
 */
package upnp.soap.action;

import l.c.e.i_2;
import l.c.e.j_2;

public abstract class SetRelativeGroupVolumeCommand extends UpnpCommand {
  private final int adjustment;

  SetRelativeGroupVolumeCommand(int adjustment) {
    super("SetRelativeGroupVolume", "/MediaRenderer/GroupRenderingControl/Control");
    this.adjustment = adjustment;
    // Runs after adjustment is stored because buildAction reads it, so the request holds the
    // subclass's value rather than 0.
    init();
  }

  @Override
  protected j_2 buildAction() {
    j_2 action = new j_2("urn:schemas-upnp-org:service:GroupRenderingControl:1", "SetRelativeGroupVolume");
    i_2 instance = new i_2();
    instance.d("InstanceID");
    instance.g("0");
    action.t(instance);
    i_2 channel = new i_2();
    channel.d("Channel");
    channel.g("Master");
    action.t(channel);
    i_2 desiredAdjustment = new i_2();
    desiredAdjustment.d("Adjustment");
    desiredAdjustment.g(String.valueOf(adjustment));
    action.t(desiredAdjustment);
    return action;
  }
}
