package upnp.soap.action;

public class GroupVolumeDownCommand extends SetRelativeGroupVolumeCommand {
  /**
   * Step 3 and step -3 both give an adjustment of -3.
   */
  public GroupVolumeDownCommand(int step) {
    // the adjustment is always negative, whatever the sign of step
    super(Math.abs(step) * -1);
  }
}
