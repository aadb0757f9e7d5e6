/*
 * Passes the given adjustment on unchanged, so its sign sets the direction.
 */
package upnp.soap.action;

public class GroupVolumeAdjustCommand extends SetRelativeGroupVolumeCommand {
  public GroupVolumeAdjustCommand(int adjustment) {
    super( adjustment);
  }
}
