/*
 * Playback actions, each declared with the kind of value it takes: none for plain actions, an
 * integer for volume steps and level, a boolean for mute, and a string for a URI.
 */
package app.profile.model;

public enum PlaybackCommand {
  NONE(CommandDatapoint.CommandValueType.VOID),
  PLAY(CommandDatapoint.CommandValueType.VOID),
  PAUSE(CommandDatapoint.CommandValueType.VOID),
  STOP(CommandDatapoint.CommandValueType.VOID),
  NEXT(CommandDatapoint.CommandValueType.VOID),
  PREVIOUS(CommandDatapoint.CommandValueType.VOID),
  VOLUME_UP(CommandDatapoint.CommandValueType.INTEGER),
  VOLUME_DOWN(CommandDatapoint.CommandValueType.INTEGER),
  SET_VOLUME(CommandDatapoint.CommandValueType.INTEGER),
  SET_MUTE(CommandDatapoint.CommandValueType.BOOLEAN),
  TOGGLE_MUTE(CommandDatapoint.CommandValueType.VOID),
  SET_URI(CommandDatapoint.CommandValueType.STRING);

  private PlaybackCommand(CommandDatapoint.CommandValueType valueType) {}
}
