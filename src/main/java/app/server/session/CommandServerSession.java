/*
 * Runs one client connection of the line protocol described below. run calls processCommands,
 * which greets the client and then reads trimmed lines through the private SocketSession. Each
 * line is either answered as quit, passed to the subclass's handleCommand, or reported as
 * unimplemented. The same SocketSession is handed to handlers as their CommandSession, so handlers
 * read arguments and raw bytes from the stream the command loop uses. The loop ends on quit, a
 * read timeout or an unexpected end of stream, and run closes the socket afterwards.
 */
package app.server.session;

import app.server.protocol.ResponseCode;

import com.dalrovia.util.fileio.StreamUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static app.server.protocol.ResponseCode.ERROR_COMMAND_SYNTAX;
import static app.server.protocol.ResponseCode.GOODBYE;
import static app.server.protocol.ResponseCode.WELCOME;

/**
 * Processes commands on a socket session using a simple line-based protocol.
 * <p>When the client connects a welcome message is transmitted:
 * <br>"&lt;code&gt; &lt;greeting&gt;"
 * <p>Commands are sent from the client to the server in the following format:
 * <br>"&lt;command&gt; [&lt;args&gt;]&lt;\n&gt;"
 * <p>The server answers with single line responses:
 * <br>"&lt;code&gt; &lt;reason&gt;"
 * <br>or multi-line responses:
 * <br>"&lt;code&gt;-&lt;reason[0]&gt;&lt;\n&gt;"
 * <br>...
 * <br>"&lt;code&gt; &lt;reason[n]&gt;"
 * <p>The &quot;quit&quot; command ends the session; all other commands are passed to
 * {@link #handleCommand(String, CommandSession)}.
 */
public abstract class CommandServerSession
{
    //--- Inner classes

    private static final class SocketSession implements CommandSession
    {
        //--- Fields

        private final Socket socket;
        /**
         * Both streams are taken once at construction and shared by the command loop and every
         * handler, so any bytes a handler leaves unread reach the next command read.
         */
        private final InputStream input;
        private final OutputStream output;

        //--- Private methods

        private synchronized void close()
        {
            try {
                LOG.trace("Closing client socket...");
                socket.close();
                LOG.trace("Client socket closed");
            } catch (IOException ignored) {
                LOG.warn("Error closing client socket", ignored);
            }
        }

        private int parseIntOr(final String s, final int fallback)
        {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }

        //--- Public methods

        @Override
        public int readIntArg(final String beginParameter, final int defaultValue) throws IOException
        {
            // The whole line is lowercased before matching, so beginParameter must be lowercase.
            // For example, "TOTAL 500" with "total" yields 500, while a line with another prefix
            // or a non-numeric rest yields defaultValue. The line is consumed in every case.
            final String param = readLine().toLowerCase(Locale.US).trim();
            if (!param.startsWith(beginParameter))
                return defaultValue;

            return parseIntOr(param.substring(beginParameter.length()), defaultValue);
        }

        @Override
        public void sendLines(final ResponseCode resp, final Collection<String> msgs) throws IOException
        {
            // A multi-line reply needs at least one line, because the last line is the one that
            // carries the space separator.
            if (msgs.isEmpty())
                throw new IllegalArgumentException();

            int count = 1;
            final StringBuilder sb = new StringBuilder();
            final int numMsgs = msgs.size();
            for (final String msg : msgs) {
                // Every line but the last uses '-' after the code, telling the client that more
                // lines follow. For example, code 250 with "a" and "b" builds "250-a\n250 b\n",
                // which is sent in a single write.
                final boolean isLastMsg = count++ == numMsgs;
                final int c = isLastMsg ? ' ' : '-';
                final String postfixBuffer = String.format(Locale.US, "%03d%c%s", resp.getCode(), (char)c, msg);

                LOG.trace("Sending: {}", postfixBuffer);
                sb.append(postfixBuffer);
                sb.append('\n');
            }

            output.write(sb.toString().getBytes(UTF_8));
            output.flush();
        }

        @Override
        public void sendLine(final ResponseCode resp, final String msg) throws IOException
        {
            // %03d keeps the code three digits wide, matching the multi-line format.
            final String postfixBuffer = String.format(Locale.US, "%03d %s", resp.getCode(), msg);
            LOG.trace("Sending: {}", postfixBuffer);
            output.write((postfixBuffer + "\n").getBytes(UTF_8));
            output.flush();
        }

        @Override
        public int read(final byte[] bytes, final int off, final int len) throws IOException
        {
            return input.read(bytes, off, len);
        }

        //--- Synchronized public methods

        public synchronized String readLine() throws IOException
        {
            final String line = StreamUtils.readLine(input, 8192);
            LOG.trace("Received: {}", line);
            return line;
        }

        //--- Constructor

        private SocketSession(final Socket socket) throws IOException
        {
            this.socket = socket;
            // After 20 seconds without data, a blocked read throws SocketTimeoutException. The
            // loop treats this as the end of the session only while it is waiting for a command;
            // during a handler the exception propagates out of run as an IOException, after the
            // socket is closed.
            socket.setSoTimeout(20*1000);
            input = socket.getInputStream();
            output = socket.getOutputStream();
        }
    }

    //--- Fields

    private static final Logger LOG = LoggerFactory.getLogger("CommandServerSession");
    /**
     * Replies are encoded as UTF-8; input decoding is left to StreamUtils.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final SocketSession session;

    //--- Private methods

    private String readCommand() throws IOException
    {
        // Trimming lets the loop skip blank lines and compare the word quit without surrounding
        // whitespace.
        final String command = session.readLine();
        return command.trim();
    }

    private void processCommands() throws IOException
    {
        final InetAddress address = session.socket.getInetAddress();
        session.sendLine(WELCOME, "Welcome " + address.getHostAddress() + '!');
        for (;;) {
            String command;
            try {
                command = readCommand();
            } catch (SocketTimeoutException ignored) {
                LOG.debug("Client timed out.");
                break;
            } catch (EOFException ignored) {
                LOG.debug("Client hung up unexpectedly.");
                break;
            }

            if (command.isEmpty())
                continue;

            LOG.debug("Received command: '{}'", command);
            try {
                // Only the exact lowercase word quit ends the session here; any other line,
                // including "QUIT", goes to handleCommand.
                if (!command.equals("quit")) {
                    final boolean commandHandled = handleCommand(command, session);
                    // A false result means the subclass did not recognise the command, so the
                    // client gets a 500 reply instead.
                    if (!commandHandled)
                        session.sendLine(ERROR_COMMAND_SYNTAX, "Unimplemented: " + command);
                } else {
                    session.sendLine(GOODBYE, "Adios!");
                    break;
                }
            } catch (EOFException ex) {
                LOG.debug("Client hung up unexpectedly.");
                break;
            }
        }
    }

    //--- Protected methods

    protected CommandServerSession(final Socket socket) throws IOException
    {
        session = new SocketSession(socket);
    }

    /**
     * Should return false only for unrecognised commands, because false makes the loop send an
     * Unimplemented reply.
     */
    protected abstract boolean handleCommand(final String command, final CommandSession session) throws IOException;

    /**
     * The finally block closes the socket however processing ends, including when an IOException
     * propagates to the caller.
     */
    protected void run() throws IOException
    {
        try {
            processCommands();
        } finally {
            session.close();
        }
    }
}
