/*
 * Implements a chunked upload. execute asks for a total size and creates a receiver for it.
 * receiveChunks then repeatedly asks for a chunk size, and copyChunk streams that many bytes from
 * the session into the receiver. importData is called only when every chunk is copied without
 * error, and the receiver is disposed however the transfer ends. The copy buffer and the success
 * counter are fields shared by every execute call on one instance.
 */
package app.server.session;

import java.io.EOFException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static app.server.protocol.ResponseCode.ACTION_ABORTED;
import static app.server.protocol.ResponseCode.ERROR_IMPORT_FAILED;
import static app.server.protocol.ResponseCode.ERROR_PARAMETER_SYNTAX;
import static app.server.protocol.ResponseCode.GO_AHEAD;
import static app.server.protocol.ResponseCode.INSUFFICIENT_STORAGE;
import static app.server.protocol.ResponseCode.OK;

public abstract class PushDataCommandHandler extends CommandHandler
{
    private static final Logger LOG = LoggerFactory.getLogger("PushDataCommandHandler");

    private final byte[] chunk = new byte[1024];
    private final int maxSize;

    private int transferred = 0;

    //--- Private methods

    private boolean copyChunk(final CommandSession session, final int size, final PushDataReceiver receiver) throws IOException
    {
        // Copy chunk and pass it on to target receiver
        boolean transferAborted = false;
        boolean streamError = false;
        // Unless the stream ends, the loop consumes exactly size bytes even after the receiver
        // fails or aborts. This way the next line read is the client's next command rather than
        // leftover data.
        for (int index = 0; index < size; ) {
            // For example, size 2500 requests 1024, 1024 and 452 bytes, or fewer if a read returns
            // less.
            final int maxChunkSize = Math.min(size - index, chunk.length);
            final int numBytes = session.read(chunk, 0, maxChunkSize);
            if (numBytes < 0)
                throw new EOFException();

            index += numBytes;

            if (streamError || transferAborted) {
                // We need to read all bytes to try to clear the stream
                continue;
            }

            // In case of failure, just read all bytes to clear the stream...
            try {
                if (!receiver.append(chunk, numBytes)) {
                    // Set abort flag and continue to clear the stream
                    transferAborted = true;
                }
            } catch (IOException ex) {
                LOG.warn("Error writing to target receiver", ex);
                // Set failure flag and continue to clear the stream.
                streamError = true;
            }
        }

        // At most one flag is ever set, because the receiver is no longer called after the first
        // failure.
        if (streamError) {
            session.sendLine(INSUFFICIENT_STORAGE, "Error writing to target receiver");
            return false;
        }

        if (transferAborted) {
            // The receiver wants to abort the transfer.
            session.sendLine(ACTION_ABORTED, "Transfer aborted by server");
            return false;
        }

        return true;
    }

    private boolean receiveChunks(final CommandSession session, final int remaining, final PushDataReceiver receiver) throws IOException
    {
        int remainingBytes = remaining;
        int chunkSize;
        // Each round reports the bytes still owed, reads a "chunk <n>" line and subtracts n before
        // copying; a total of 3000 sent as chunks of 2000 and 1000 takes two rounds.
        while (remainingBytes > 0) {
            session.sendLine(GO_AHEAD, "OK send chunk; remaining: " + remainingBytes);
            chunkSize = session.readIntArg("chunk", -1);
            // A chunk size of 0 is how the client cancels; a missing or non-numeric chunk line
            // yields -1, which is rejected below.
            if (chunkSize == 0) {
                session.sendLine(ACTION_ABORTED, "Transfer aborted by client");
                return false;
            }

            // Capping each chunk at remainingBytes keeps the sum of the chunks equal to the
            // announced total.
            if ((chunkSize < 0) || (chunkSize > remainingBytes)) {
                session.sendLine(ERROR_PARAMETER_SYNTAX, "Invalid chunk size");
                return false;
            }

            remainingBytes -= chunkSize;

            session.sendLine(GO_AHEAD, "OK send data");
            final boolean copySucceeded = copyChunk(session, chunkSize, receiver);
            if (!copySucceeded)
                return false;
        }

        return true;
    }

    //--- Protected methods

    protected int getTransferred()
    {
        // Number of transfers imported successfully so far.
        return transferred;
    }

    /**
     * Returning null makes execute reply 452 and end the command without reading any data.
     */
    protected abstract PushDataReceiver createReceiver(final int totalSize);

    //--- Public methods

    @Override
    public void execute(final CommandSession session, final String[] args) throws IOException
    {
        session.sendLine(GO_AHEAD, "OK send total size");
        // Expects a line such as "total 5000". A wrong prefix or a bad number gives -1, and zero,
        // negative or larger-than-maxSize values are refused before any receiver exists.
        final int totalSize = session.readIntArg("total", -1);
        if ((totalSize <= 0) || (totalSize > maxSize)) {
            session.sendLine(ERROR_PARAMETER_SYNTAX, "Invalid total number of bytes");
            return;
        }

        final PushDataReceiver receiver = createReceiver(totalSize);
        if (receiver == null) {
            session.sendLine(INSUFFICIENT_STORAGE, "Error opening target receiver");
            return;
        }

        try {
            // On failure, receiveChunks has already sent the client its error reply.
            final boolean successful = receiveChunks(session, totalSize, receiver);
            if (!successful)
                return;

            final boolean imported = receiver.importData();
            if (imported) {
                session.sendLine(OK, "Data imported successfully");
                ++transferred;
            } else {
                session.sendLine(ERROR_IMPORT_FAILED, "Import failed");
            }
        } finally {
            // dispose runs after success, failure and exceptions alike.
            receiver.dispose();
        }
    }

    //--- Constructor

    protected PushDataCommandHandler(final int maxSize)
    {
        this.maxSize = maxSize;
    }
}
