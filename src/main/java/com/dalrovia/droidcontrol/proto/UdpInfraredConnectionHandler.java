/*
 * Sends each byte-array value as one UDP datagram to the configured host and port, using a socket
 * that exists only between connect and disconnect.
 */
package com.dalrovia.droidcontrol.proto;

import app.profile.model.Datapoint;
import app.profile.model.IrAddress;
import app.profile.model.Profile;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public final class UdpInfraredConnectionHandler extends InfraredConnectionHandler {
    private DatagramSocket socket;
    /**
     * Initialized after the superclass constructor has set host and port; InetSocketAddress tries
     * to resolve the host name at this point.
     */
    private final InetSocketAddress address = new InetSocketAddress(this.getHost(), this.getPort());

    /**
     * The packet is built before the socket check, so a non-byte[] value fails with
     * ClassCastException even when stopped, while a null socket gives IOException.
     */
    protected void doWrite(Datapoint address, Object value) throws IOException {
        byte[] data = (byte[])value;
        DatagramPacket packet = new DatagramPacket(data, data.length, this.address);

        DatagramSocket currentSocket = this.socket;
        if (currentSocket == null) {
            throw new IOException("Not running");
        } else {
            currentSocket.send(packet);
        }
    }

    /**
     * Binds to any free local port chosen by the system.
     */
    protected void doConnect() throws SocketException {
        this.socket = new DatagramSocket();
    }

    protected void doDisconnect() {
        DatagramSocket currentSocket = this.socket;
        if (currentSocket != null) {
            currentSocket.close();
        }

        this.socket = null;
    }

    public UdpInfraredConnectionHandler(Profile profile, IrAddress connectionConfig) {
        super(profile, connectionConfig);
    }
}
