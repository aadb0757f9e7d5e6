/*
 * Base for infrared handlers that accept only byte-array values and always fail reads with an
 * IOException. Subclasses supply writing and connection handling, using the host and port copied
 * from the IrAddress. The nested factory picks the concrete subclass from the device type and the
 * channel.
 */
package com.dalrovia.droidcontrol.proto;

import app.profile.model.ByteArrayDatapoint;
import app.profile.model.Datapoint;
import app.profile.model.IrAddress;
import app.profile.model.Profile;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.IOException;

public abstract class InfraredConnectionHandler extends ConnectionHandler {
    /**
     * Built with a null marker, which the marker-taking constructor ignores before delegating to
     * the private one.
     */
    public static final InfraredConnectionHandlerFactory FACTORY = new InfraredConnectionHandlerFactory(null);
    private final String host;
    private final int port;

    protected final int getPort() {
        return this.port;
    }

    public boolean isValidValue(ByteArrayDatapoint address, Object value) {
        return value instanceof byte[];
    }

    /**
     * Throws a checked IOException through sneakyThrow, although the method declares none.
     */
    protected void rejectRead(ByteArrayDatapoint address) {
        throw sneakyThrow(new IOException("Cannot read from IR connection"));
    }

    @Override
    public boolean accepts(Datapoint address, Object value) {
        return isValidValue((ByteArrayDatapoint) address, value);
    }

    @Override
    public void doRead(Datapoint address) {
        rejectRead((ByteArrayDatapoint) address);
    }

    public String toString() {
        return "InfraredConnectionHandler{instanceNumber=" + super.getId() + '}';
    }

    protected final String getHost() {
        return this.host;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the exception passes through unchanged.
        throw (T) thrown;
    }

    /**
     * Host and port are copied into fields once here, and subclasses read them through getHost and
     * getPort.
     */
    public InfraredConnectionHandler(Profile profile, IrAddress connectionConfig) {
        super("InfraredConnectionHandler", ByteArrayDatapoint.class, profile, connectionConfig);
        String address = connectionConfig.getHost();
        this.host = address;
        this.port = connectionConfig.getPort();
    }

    public static final class InfraredConnectionHandlerFactory {
        public final InfraredConnectionHandler create(Profile profile, IrAddress connectionConfig) {
            // A BROADLINK type takes precedence regardless of channel. Otherwise channel 2 selects
            // TcpInfraredConnectionHandler, and any other channel selects UDP.
            return connectionConfig.getDeviceType() == IrAddress.IrDeviceType.BROADLINK ? new BroadlinkConnection(profile, connectionConfig) : (connectionConfig.getChannel() == 2 ? new TcpInfraredConnectionHandler(profile, connectionConfig) : new UdpInfraredConnectionHandler(profile, connectionConfig));
        }

        private InfraredConnectionHandlerFactory() {
        }

        /**
         * Public entry point whose marker argument is never read.
         */
        public InfraredConnectionHandlerFactory(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
