/*
 * Collects pushed data in memory and, if the final byte count equals the expected size, passes the
 * whole payload to the subclass's importBytes. There is nothing to release, so dispose only logs.
 */
package app.server.session;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MemoryPushDataReceiver implements PushDataReceiver
{
    private static final Logger LOG = LoggerFactory.getLogger("MemoryPushDataReceiver");

    private final int expectedSize;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    protected abstract boolean importBytes(final byte[] bytes);

    @Override
    public void dispose()
    {
        LOG.trace("dispose");
    }

    @Override
    public final boolean importData()
    {
        LOG.trace("importData: {}", buffer.size());
        // A transfer that is too short or too long is rejected without calling importBytes, and
        // there is no failure hook.
        if (buffer.size() != expectedSize) {
            LOG.warn("Unexpected file size; expected: {}, actual: {}", expectedSize, buffer.size());
            return false;
        }

        return importBytes(buffer.toByteArray());
    }

    @Override
    public final boolean append(final byte[] bytes, final int numBytes)
    {
        LOG.trace("append {}", numBytes);
        // The buffer grows with every call, so memory use reaches the full transfer size, and
        // toByteArray copies it once more.
        buffer.write(bytes, 0, numBytes);

        // Return true to continue the copying operation, false to abort it.
        return buffer.size() <= expectedSize;
    }

    //------------------------------------------------------------------------

    protected MemoryPushDataReceiver(final int expectedSize)
    {
        this.expectedSize = expectedSize;
    }
}
