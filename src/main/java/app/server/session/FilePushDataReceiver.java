/*
 * Receives pushed data into a file. The constructor opens the file returned by createFile, and
 * append writes and counts each chunk. importData closes the stream and passes the file to
 * importFile only if exactly the expected byte count arrived. dispose closes the stream and
 * deletes the file, even after a successful import, so importFile must finish with the file before
 * it returns.
 */
package app.server.session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FilePushDataReceiver implements PushDataReceiver
{
    //--- Fields

    private static final Logger LOG = LoggerFactory.getLogger("FilePushDataReceiver");

    private final int expectedSize;
    private final File file;
    private final OutputStream stream;

    private int received = 0;

    //--- Protected methods

    protected abstract File createFile();
    protected abstract boolean importFile(final File file);

    /**
     * Called when closing the stream fails or the size is wrong, but not when importFile itself
     * returns false.
     */
    protected void onFailure()
    {
    }

    //--- Public methods

    @Override
    public void dispose()
    {
        LOG.trace("dispose");
        try {
            stream.close();
        } catch (IOException ignored) {
        }

        if (!file.delete())
            LOG.warn("Could not delete file {}", file.getPath());
    }

    @Override
    public final boolean importData()
    {
        LOG.trace("importData: {}", received);
        try {
            stream.close();
        } catch (IOException ex) {
            LOG.warn("Error closing output stream", ex);
            onFailure();
            return false;
        }

        if (received != expectedSize) {
            LOG.warn("Unexpected file size; expected: {}, actual: {}", expectedSize, received);
            onFailure();
            return false;
        }

        return importFile(file);
    }

    @Override
    public final boolean append(final byte[] bytes, final int numBytes) throws IOException
    {
        LOG.trace("append {}", numBytes);
        stream.write(bytes, 0, numBytes);
        stream.flush();
        // received counts every byte written, so the caller is told to stop once it passes
        // expectedSize. For example, when expecting 100 bytes, chunks of 60 and 50 return true and
        // then false.
        received += numBytes;

        // Return true to continue the copying operation, false to abort it.
        return received <= expectedSize;
    }

    //--- Constructor

    protected FilePushDataReceiver(final int expectedSize) throws FileNotFoundException
    {
        // createFile runs here, before a subclass's field initialisers and constructor body, so it
        // must not rely on subclass fields.
        this.expectedSize = expectedSize;
        file = createFile();
        stream = new FileOutputStream(file);
    }
}
