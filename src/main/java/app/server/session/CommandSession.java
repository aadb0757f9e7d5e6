/*
 * Operations a command handler uses to talk to one client: read an integer argument line, send
 * single- or multi-line coded replies, and read raw bytes.
 */
package app.server.session;

import app.server.protocol.ResponseCode;

import java.io.IOException;
import java.util.Collection;

public interface CommandSession
{
    //--- Public methods

    int readIntArg(final String beginParameter, final int defaultValue) throws IOException;
    void sendLines(final ResponseCode resp, final Collection<String> msgs) throws IOException;
    void sendLine(final ResponseCode resp, final String msg) throws IOException;
    int read(final byte [] bytes, final int off, final int len) throws IOException;
}
