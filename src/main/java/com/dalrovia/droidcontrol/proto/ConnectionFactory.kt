/*
 * Turns a profile connection entry into a ConnectionQueue by choosing a handler class from the
 * entry's type and casting the entry to the matching address subtype. The handler and its queue
 * then reference each other: the queue wraps the handler and the shared listener, and the handler
 * reports back to the queue. Only create is public.
 */
package com.dalrovia.droidcontrol.proto

import app.profile.SettingsSnapshot
import app.profile.model.Connection
import app.profile.model.Datapoint
import app.profile.model.IrAddress
import app.profile.model.JavascriptDriverAddress
import app.profile.model.KnxListAddress
import app.profile.model.Profile
import app.profile.model.SonosAddress
import app.profile.model.UrlResource
import app.profile2.ProfileUri

class ConnectionFactory(
    private val profile: Profile,
    private val profileUri: ProfileUri,
    private val listener: ConnectionQueue.ConnectionQueueListener) {

    private fun createConnection(connection: Connection, settings: SettingsSnapshot): ConnectionHandler<*> {
        // A null type and any type not listed below both throw IllegalStateException with no
        // message; a config whose class does not match its type fails with ClassCastException on
        // the cast.
        return when (connection.type ?: throw IllegalStateException()) {
            Connection.ConnectionType.HTTP -> HttpConnectionHandler(profile, connection as UrlResource)
            Connection.ConnectionType.SONOS -> SonosConnectionHandler(profile, connection as SonosAddress)
            Connection.ConnectionType.JS -> JavascriptConnection(profile, profileUri, connection as JavascriptDriverAddress)
            Connection.ConnectionType.KNX -> KnxConnectionHandler(profile, connection as KnxListAddress, settings)
            // IR handlers come from a factory object instead of a direct constructor call.
            Connection.ConnectionType.IR -> InfraredConnectionHandler.FACTORY.create(profile, connection as IrAddress)
            else -> throw IllegalStateException()
        }
    }

    private fun <A : Datapoint> wrapWithChannel(handler: ConnectionHandler<A>): ConnectionQueue<A> {
        // apply returns the queue only after the handler is pointed at it, so the handler never
        // runs without a listener.
        return ConnectionQueue(handler, listener).apply { handler.setListener(this) }
    }

    fun create(connectionConfig: Connection, connectionSettings: SettingsSnapshot): ConnectionQueue<*> {
        // Unchecked cast to ConnectionHandler<Datapoint> lets the generic wrapWithChannel accept
        // the star-projected handler; the result goes back out as ConnectionQueue<*>.
        return wrapWithChannel(createConnection(connectionConfig, connectionSettings) as ConnectionHandler<Datapoint>)
    }

}
