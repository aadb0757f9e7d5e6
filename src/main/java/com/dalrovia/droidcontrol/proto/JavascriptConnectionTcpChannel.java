/*
 * Exchanges script-driven requests and replies over one TCP socket. Data travels either as text in
 * a configured encoding, or as bytes converted from and to hex strings. doSendRequestWithCallback
 * connects on demand and queues sendRequest2 on the executor, where requestLock serializes sends.
 * In blocking mode the sending thread reads the reply itself and hands it to the given callback.
 * In continuous mode a reader thread reads every reply and pairs it with the oldest queued
 * callback, while responseLengths supplies each expected size.
 */
package com.dalrovia.droidcontrol.proto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Scanner;

import app.profile.model.JavascriptDriverAddress;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JavascriptConnectionTcpChannel extends JavascriptConnectionSocketChannel {

    public static final Companion Companion = new Companion();

    private Socket socket;
    private InputStreamReader inputStreamReader;
    private DataInputStream dataInputStream;
    private OutputStreamWriter outputStreamWriter;
    private DataOutputStream dataOutputStream;
    /**
     * Written by the sending thread and read by the reader thread, hence volatile. Null or empty
     * means replies are read by length.
     */
    private volatile String responseDelimiter;
    private Scanner scanner;
    private Thread readerThread;

    /**
     * Held around each sendRequest2 so executor tasks do not interleave their writes and queue
     * updates.
     */
    private final Object requestLock = new Object();
    /**
     * FIFO of callbacks filled only in continuous mode. The reader pops the head for each reply,
     * so replies must arrive in request order.
     */
    private final LinkedList<Function> pendingCallbacks = new LinkedList<>();
    private static final Logger logger3;
    /**
     * One expected length per request, oldest first. Length-based readers size their buffer from
     * the head and remove it once data arrives.
     */
    private final LinkedList<Integer> responseLengths = new LinkedList<>();

    /**
     * A single read may return fewer chars than requested. Any positive count completes the
     * request, removing its length slot and passing the partial text on. End of stream throws,
     * which leads to disconnect in both modes.
     */
    private void readCharResponse(int responseLength, Function callback) throws IOException {
        char[] responseBuffer = new char[responseLength];
        InputStreamReader reader = this.inputStreamReader;

        int read = reader.read(responseBuffer, 0, responseLength);
        if (read == -1) {
            throw new IOException("Socket has been closed by remote");
        }
        if (read > 0) {
            synchronized (responseLengths) {
                this.responseLengths.removeFirst();
            }
            String responseText = new String(responseBuffer, 0, read);
            this.invokeCallback(callback == null ? this.pollCallback() : callback, responseText, this.buildOkStatusObject());
        }

    }

    /**
     * Context.enter binds a Rhino context to the current thread, so this runs on the thread that
     * will invoke callbacks.
     */
    private void initJsContext() {
        this.setJsContext(Context.enter());
        Context context = this.getJsContext();
        this.setScope(context.initStandardObjects());
    }

    /**
     * Used both to decide whether to reconnect and to end the reader loop.
     */
    private boolean isSocketOpen() {
        Socket currentSocket = this.socket;
        if (currentSocket != null) {
            if (!currentSocket.isClosed()) {
                if (currentSocket.isConnected()) {
                    return true;
                }
            }
        }

        return false;
    }

    private void startReaderThread() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                initJsContext();
                // The socket read timeout makes blocked reads return periodically, so the
                // interrupt and open checks get a chance to run.
                while (!Thread.interrupted() && isSocketOpen()) {
                    try {
                        readResponse(null);

                    } catch (SocketTimeoutException e) {
                        // no data within the read timeout, keep polling
                    } catch (Exception e) {
                        // Any other failure tears the connection down, which also ends this loop;
                        // the next send reconnects.
                        logger3.trace("Error reading response", e);
                        disconnect();
                    }
                }
            }
        });
        this.readerThread = thread;
        thread.start();
    }


    private void connect() throws IOException {

        logger3.debug("Creating socket " + this.getHost() + ':' + this.getPort());
        socket = new Socket();
        Socket s = socket;
        if (s != null){
            // Both timeouts are configured in seconds. The read timeout bounds every blocking
            // read, so a silent peer raises SocketTimeoutException instead of hanging.
            int connectTimeout = toMillis(getConnectTimeoutInSeconds());
            s.connect(new InetSocketAddress(getHost(), getPort()), connectTimeout);
            s.setSoTimeout(toMillis(getResponseTimeoutInSeconds()));
            InputStream is = s.getInputStream();
            // Only the streams for the current mode are created. The other pair stays null, so
            // later reads, writes and closes branch on isHexEncoding the same way.
            if (isHexEncoding()) {
                dataInputStream = new DataInputStream(is);
                dataOutputStream = new DataOutputStream(s.getOutputStream());
            } else {
                inputStreamReader = new InputStreamReader(is,getEncoding());
                outputStreamWriter = new OutputStreamWriter(s.getOutputStream(),getEncoding());
                scanner = new Scanner(inputStreamReader);
            }
        }
        if (isContinuousReading()){
            // Started only after the streams exist, since the thread reads from them at once.
            startReaderThread();
        }
    }

    /**
     * The callback is queued before writing so the reader can pair the reply with it. The
     * delimiter and expected length are recorded after the write.
     */
    private void sendRequest2(final Map<?, ?> configuration, final Function callback){
        String requestMessage = null;

        for(Object key : configuration.keySet()) {
            logger3.trace("  " + key + ": " + configuration.get(key));
        }

        Object messageObj = configuration.get("requestMessage");
        // Without a message nothing is sent and the callback is never queued.
        if (messageObj == null) {
            logger3.error("No request message provided!");
            return;
        } else {
            if (callback != null && isContinuousReading()) {
                synchronized (pendingCallbacks) {
                    pendingCallbacks.add(callback);
                }
            }

            requestMessage = messageObj.toString();

            try {
                logger3.trace("Sending request: " + requestMessage);
                if (isHexEncoding()) {
                    DataOutputStream stream = dataOutputStream;
                    stream.write(hexToBytes(requestMessage));
                    stream.flush();
                } else {
                    OutputStreamWriter writer = this.outputStreamWriter;
                    writer.write(requestMessage);
                    writer.flush();
                }
                Object delim = configuration.get("responseDelimiter");
                if (delim instanceof String)
                    responseDelimiter = (String)delim;
                else
                    responseDelimiter = null;

                delim = configuration.get("responseLength");
                Double responseLength = (delim instanceof Double) ? (Double)delim : null;
                // Only a Double is accepted, and it is truncated, so 64.9 becomes 64. An absent or
                // non-numeric length falls back to 128.
                int currentResponseLength = responseLength != null ? (int) responseLength.doubleValue() : 128;
                synchronized (responseLengths) {
                    responseLengths.add(currentResponseLength);
                }
                // Blocking mode: this thread enters its own Rhino context and reads exactly one
                // reply for the given callback.
                if (!isContinuousReading()) {
                    initJsContext();
                    readResponse(callback);
                    Context.exit();
                }

            } catch (IOException e) {
                logger3.error("Error while sending TCP request.", e);
                disconnect();
            } finally {
                if (getJsContext() != null) {
                    Context.exit();
                }
            }
        }
    }

    private Function pollCallback() {
        synchronized (pendingCallbacks) {
            return !this.pendingCallbacks.isEmpty() ? this.pendingCallbacks.removeFirst() : null;
        }
    }
    /**
     * The length the oldest outstanding request expects, or 128 when none is recorded. The sender
     * adds to the list on another thread, so it is read under its lock.
     */
    private int nextResponseLength() {
        synchronized (responseLengths) {
            return responseLengths.isEmpty() ? 128 : responseLengths.getFirst();
        }
    }

    /**
     * Converts only the countRead bytes actually received, so with 128 expected and 5 arrived, the
     * callback sees those 5. End of stream is reported to the connection handler and disconnects
     * instead of throwing.
     */
    private void readBinaryResponse(Function callback) throws IOException {
        try {
            byte[] responseBuffer = new byte[nextResponseLength()];

            DataInputStream inputStream = dataInputStream;
            int countRead = inputStream.read(responseBuffer, 0, responseBuffer.length);
            if (countRead == -1) {
                JavascriptConnection handler = getConnectionHandler();
                String message = "Socket has been closed by remote";
                IOException closedException = new IOException();
                handler.notifyError(message, closedException);
                disconnect();
            } else if (countRead > 0) {
                logger3.debug("Read response with a length of " + responseBuffer.length + " bytes");
                synchronized (responseLengths) {
                    responseLengths.removeFirst();
                }
                String receivedData = toHexString(kotlin.collections.ArraysKt.copyOfRange(responseBuffer, 0, countRead));
                invokeCallback((callback == null ? pollCallback() : callback), receivedData, buildOkStatusObject());
            }
        } catch (Throwable error) {
            JavascriptConnectionTcpChannel.logger3.debug("Error handling hex response", error);
            throw error;
        }
    }

    /**
     * Hex mode always reads by length. Text mode uses the latest request's delimiter when it is
     * non-empty, and otherwise the expected length.
     */
    private void readResponse(Function callback) throws IOException {
        if (isHexEncoding()) {
            readBinaryResponse(callback);
        } else {
            if (responseDelimiter != null && !responseDelimiter.isEmpty()) {
                readDelimitedResponse(responseDelimiter, callback);
            } else {
                readCharResponse(nextResponseLength(), callback);
            }
        }
    }

    /**
     * Scanner treats the delimiter as a regular expression, and next blocks until a complete token
     * is available. Empty tokens are not delivered.
     */
    private void readDelimitedResponse(String delimiter, Function callback){
        if (scanner != null) {
            scanner.useDelimiter(delimiter);
            String nextToken = scanner.next();
            if (nextToken != null && !nextToken.isEmpty()) {
                invokeCallback((callback == null ? pollCallback() : callback), nextToken, buildOkStatusObject());
            }
        }
    }

    @Override
    public void disconnect() {
        logger3.debug("Closing socket.");

        try {
            // Interrupting only sets the reader's flag; closing the socket below is what breaks a
            // read blocked on it.
            if (readerThread != null && readerThread.isAlive()) {
                readerThread.interrupt();
            }

            if(socket !=null && socket.isConnected()) {

                if (isHexEncoding()) {
                    dataInputStream.close();
                    dataOutputStream.close();
                } else {
                    inputStreamReader.close();
                    outputStreamWriter.close();
                }

                Socket s = socket;
                if (s != null) {
                    s.close();
                }
            }
        } catch (IOException closeException) {
            // errors while closing are ignored
        }
    }

    @Override
    public synchronized void doSendRequestWithCallback(final Map<?, ?> requestConfiguration, final Function callback) {
        if (!this.isSocketOpen()) {
            try {
                this.connect();
            } catch (IOException e) {
                logger3.error("Error connecting to socket via TCP.", e);
                if (getConnectionHandler().getInterfaceConfiguration().getOnWrite()) {
                    getConnectionHandler().notifyError("Could not connect socket", e);
                }
                this.disconnect();
                return;
            }
        }

        getExecutorService().submit(new Runnable() {
            public final void run() {
                synchronized (requestLock) {
                    sendRequest2(requestConfiguration, callback);
                }
            }
        });
    }

    /**
     * Connects eagerly. A failure is logged and possibly reported but not thrown, so the first
     * request retries the connection.
     */
    public JavascriptConnectionTcpChannel(JavascriptDriverAddress connectionConfig, JavascriptConnection connectionHandler, Map<?, ?> configuration) {
        super(connectionConfig, connectionHandler, configuration);
        try {
            this.connect();
        } catch (IOException e) {
            logger3.error("Error connecting socket", e);
            if (connectionHandler.getInterfaceConfiguration().getOnWrite()) {
                connectionHandler.notifyError("Could not connect socket", e);
            }
        }

    }
    static {
       logger3 = LoggerFactory.getLogger("JSConnectionTcpChannel");
    }

    public static final class Companion {

        private Companion() {
        }


    }
}
