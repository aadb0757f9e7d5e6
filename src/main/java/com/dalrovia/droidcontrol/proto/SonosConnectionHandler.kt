package com.dalrovia.droidcontrol.proto

import app.profile.model.CommandDatapoint
import app.profile.model.PlaybackCommand
import app.profile.model.Profile
import app.profile.model.SonosAddress
import upnp.soap.SoapClient
import upnp.soap.action.GetGroupMuteCommand
import upnp.soap.action.GroupVolumeAdjustCommand
import upnp.soap.action.GroupVolumeDownCommand
import upnp.soap.action.NextCommand
import upnp.soap.action.PauseCommand
import upnp.soap.action.PlayCommand
import upnp.soap.action.PreviousCommand
import upnp.soap.action.SetGroupVolumeCommand
import upnp.soap.action.SetMuteCommand
import upnp.soap.action.StopCommand
import upnp.soap.action.UpnpCommand
import java.io.IOException

/**
 * Sends the playback commands of a Sonos connection to each of its players (address:port) as UPnP
 * SOAP calls. Reads are not supported.
 */
class SonosConnectionHandler(profile: Profile, override val connectionConfig: SonosAddress) :
    ConnectionHandler<CommandDatapoint>("SonosConnectionHandler", CommandDatapoint::class.java, profile, connectionConfig) {

    private var players: List<SoapClient> = emptyList()

    override fun accepts(address: CommandDatapoint, value: Any): Boolean = when (address.valueType) {
        CommandDatapoint.CommandValueType.INTEGER -> value is Number
        CommandDatapoint.CommandValueType.BOOLEAN -> value is Boolean
        CommandDatapoint.CommandValueType.STRING -> value is String
        else -> true
    }

    override fun doConnect() {
        players = connectionConfig.items.map { SoapClient("${it.name}:${it.value}") }
    }

    override fun doDisconnect() {
        players = emptyList()
    }

    override fun doWrite(address: CommandDatapoint, value: Any) {
        for (player in players) {
            val command = commandFor(player, address.command, value) ?: return
            logger.debug("Sending ${address.command} to $player")
            player.invoke(command)
        }
    }

    private fun commandFor(player: SoapClient, command: PlaybackCommand, value: Any): UpnpCommand? = when (command) {
        PlaybackCommand.PLAY -> PlayCommand()
        PlaybackCommand.PAUSE -> PauseCommand()
        PlaybackCommand.STOP -> StopCommand()
        PlaybackCommand.NEXT -> NextCommand()
        PlaybackCommand.PREVIOUS -> PreviousCommand()
        PlaybackCommand.VOLUME_UP -> GroupVolumeAdjustCommand((value as Number).toInt())
        PlaybackCommand.VOLUME_DOWN -> GroupVolumeDownCommand((value as Number).toInt())
        PlaybackCommand.SET_VOLUME -> SetGroupVolumeCommand((value as Number).toInt())
        PlaybackCommand.SET_MUTE -> SetMuteCommand(value as Boolean)
        PlaybackCommand.TOGGLE_MUTE -> SetMuteCommand(player.invoke(GetGroupMuteCommand()) != "1")
        PlaybackCommand.NONE -> null
        PlaybackCommand.SET_URI -> throw IOException("Sonos command not supported: $command")
    }

    override fun doRead(address: CommandDatapoint) {
        throw IOException("Cannot read from Sonos connection")
    }

    override fun toString() = "SonosConnectionHandler{instanceNumber=$id}"
}
