/*
 * Target of a push: append bytes, import them, then dispose.
 */
package app.server.session;

import java.io.IOException;

public interface PushDataReceiver
{
    //--- Public methods

    void dispose();
    boolean importData();
    boolean append(final byte[] bytes, final int numBytes) throws IOException;
}
