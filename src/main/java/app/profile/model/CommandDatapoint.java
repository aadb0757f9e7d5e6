/*
 * Describes a write-only datapoint that sends a playback command to a Sonos address, carrying the
 * command and the kind of value it expects: boolean, integer, string or none. A fixed set of three
 * volume commands lets callers tell volume commands apart from all other commands.
 */
package app.profile.model;

import java.util.EnumSet;
import knx.protocol.CodedValue;

public class CommandDatapoint extends Datapoint {
	private static final EnumSet<PlaybackCommand> VOLUME_COMMANDS;
	private final PlaybackCommand command;
	private final CommandValueType valueType;

	static {
		VOLUME_COMMANDS = EnumSet.of(PlaybackCommand.SET_VOLUME, PlaybackCommand.VOLUME_DOWN, PlaybackCommand.VOLUME_UP);
	}

	public CommandDatapoint(String id, SonosAddress connection, String name, PlaybackCommand command, CommandValueType valueType) {
		super(id, connection, name);
		this.command = command;
		this.valueType = valueType;
	}

	public SonosAddress getConnection() {
		// The cast holds because the constructor accepts only a SonosAddress and the connection
		// field has no setter.
		return (SonosAddress) super.getConnection();
	}

	public PlaybackCommand getCommand() {
		return command;
	}

	public CommandValueType getValueType() {
		return valueType;
	}

	public boolean isNonVolume() {
		return !VOLUME_COMMANDS.contains(command);
	}

	public boolean isReadable() {
		return false;
	}

	public boolean isWritable() {
		return true;
	}

	public enum CommandValueType implements CodedValue {
		BOOLEAN, INTEGER, STRING, VOID;
	}
}
