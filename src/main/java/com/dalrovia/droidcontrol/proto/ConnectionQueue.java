/*
 * Serializes work on one ConnectionHandler by submitting start, reads, sends and the final stop as
 * tasks to a single-thread executor, so they run one at a time in submission order, except for
 * delayed sends. Each read or send makes up to three attempts through runWithRetries and reports
 * attempt failures, final failure or success to the ConnectionQueueListener. A call to
 * onConnectionClosed starts a separate scheduler that retries reconnect every 5 s. The volatile
 * destroyed flag, set by destroy, makes pending tasks and reconnects return early, and lock guards
 * replacement of the executor.
 */
package com.dalrovia.droidcontrol.proto;

import app.profile.model.Connection;
import app.profile.model.Datapoint;
import knx.protocol.ErrorCode;
import knx.connection.ConnectionException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConnectionQueue<A extends Datapoint> {

    /**
     * Read and send outcomes are reported on the queue's executor thread. onConnectionLost runs on
     * whatever thread calls onConnectionClosed, and onStarted or onHandlerError from a reconnect
     * run on the reconnect thread.
     */
    public interface ConnectionQueueListener {
        void onReadAttemptFailed(Connection config);
        void onSendFailed(Connection config);
        void onSendAttemptFailed(Connection config);
        void onReadFailed(Connection config);
        void onStarted();
        void onConnectionLost(Connection config);

        void onAddressNotWritable(Datapoint address);

        void onAddressNotReadable(Datapoint address);

        void onValueSent(Datapoint address);

        void onHandlerError(ConnectionHandler<?> handler, ErrorCode error);

        void onValueReceived(Datapoint address, Object value);

        void onInvalidValue(Datapoint address, Object value);

    }

    private final Logger logger;
    /**
     * Taken from a static counter that starts at 1, so each queue gets a distinct logger name such
     * as ConnectionQueue-1.
     */
    private final long id;
    /**
     * Not final, because recreateExecutor swaps in a new single-thread executor, always while lock
     * is held.
     */
    private ScheduledThreadPoolExecutor executor;
    private final ConnectionHandler<A> connectionHandler;
    private final ConnectionQueueListener listener;
    private final ScheduledExecutorService reconnectExecutor;

    private static final AtomicLong idCounter = new AtomicLong();
    private static final ThreadFactory threadFactory = QueueThreadFactory.INSTANCE;

    /**
     * Despite the name, it holds only the futures of delayed sends; finished ones are pruned each
     * time a new one is added, under lock.
     */
    private final ArrayList<ScheduledFuture<?>> scheduledReads;
    /**
     * Set on the first close and cleared only when a scheduled reconnect returns normally or
     * cannot be scheduled, so closes in between do not start parallel reconnect chains.
     */
    private volatile boolean reconnecting;
    /**
     * Set once by destroy and never cleared; every send, read and reconnect task checks it first
     * and returns without work.
     */
    private volatile boolean destroyed;
    private final Object lock;

    public ConnectionQueue(ConnectionHandler<A> connectionHandler, ConnectionQueueListener listener) {
        this.connectionHandler = connectionHandler;
        this.listener = listener;
        this.id = idCounter.incrementAndGet();
        this.logger = LoggerFactory.getLogger("ConnectionQueue-"+this.id);
        scheduledReads = new ArrayList<>();
        // One core thread means queued tasks never overlap, so a start submitted before a read
        // finishes before that read begins.
        executor = new ScheduledThreadPoolExecutor(1, threadFactory);
        lock = new Object();
        // Kept apart from the queue executor so the 5 s reconnect waits and the reconnect itself
        // do not hold up queued reads and sends.
        reconnectExecutor = Executors.newSingleThreadScheduledExecutor();
        logger.debug("connectionHandler = " + connectionHandler);
    }

    public void notifySent(Datapoint address) {
        listener.onValueSent(address);
    }

    /**
     * The task whose submission found the old executor shut down is not resubmitted; only later
     * calls use the new executor.
     */
    private void recreateExecutor() {
        executor = new ScheduledThreadPoolExecutor(1, threadFactory);
    }

    /**
     * Runs stop and then start on the calling thread, which is the reconnect thread when
     * waitAndReconnect triggers it. startHandler reports IOExceptions through the listener instead
     * of throwing, so only unchecked exceptions reach the retry path in waitAndReconnect.
     */
    public synchronized void reconnect() {
        logger.debug("reconnect()");
        if (destroyed) {
            logger.debug("ConnectionQueue has already been destroyed");
            return;
        }
        stopHandler();
        startHandler();
    }

    /**
     * Tries again 5000 ms later. An exception from reconnect schedules another try, so attempts
     * repeat every 5 s until one completes or the queue is destroyed.
     */
    private void waitAndReconnect() {
        logger.debug("waitAndReconnect()");
        if (destroyed) {
            logger.debug("waitAndReconnect: ConnectionQueue has already been destroyed");
            return;
        }
        final Runnable reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (destroyed) {
                        logger.debug("reconnectRunnable: ConnectionQueue has already been destroyed");
                        return;
                    }
                    reconnect();
                    // Reached only when reconnect returns normally.
                    reconnecting = false;
                } catch (Exception e) {
                    logger.warn("Could not reconnect.", e);
                    waitAndReconnect();
                }
            }
        };
        try {
            // Once destroy has called shutdownNow, scheduling is rejected; the catch then clears
            // reconnecting instead of retrying.
            reconnectExecutor.schedule(reconnectRunnable, 5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.error("Error scheduling reconnectRunnable", e);
            reconnecting = false;
        }
    }

    /**
     * A positive delay schedules the send and keeps its future, while zero or a negative delay
     * runs it next in queue order. Example: a 500 ms send submitted before a 0 ms send reaches the
     * handler after it.
     */
    public void sendValueAfterDelay(final A address, final Object value, final long delayMs) {
        final Runnable sendTask = new Runnable() {
            @Override
            public void run() {
                performSend(address, value);
            }
        };
        synchronized (lock) {
            if (executor.isShutdown()) {
                logger.warn("Can't start SendTask. Executor has been shut down");
                recreateExecutor();
            } else if (delayMs > 0) {
                ScheduledFuture<?> future = executor.schedule(sendTask, delayMs, TimeUnit.MILLISECONDS);
                scheduledReads.add(future);
                // Pruning happens under lock because the list is a plain ArrayList shared by
                // calling threads.
                pruneFinishedReads();
            } else {
                executor.execute(sendTask);
            }
        }
    }

    public void scheduleRead(final A address) {
        final Runnable readTask = new Runnable() {
            @Override
            public void run() {
                performRead(address);
            }
        };
        synchronized (lock) {
            if (!executor.isShutdown()) {
                executor.execute(readTask);
            } else {
                logger.warn("Can't start ReadTask. Executor has been shut down");
                recreateExecutor();
            }
        }
    }

    /**
     * Starting on the queue thread rather than the caller's keeps the start ordered before reads
     * and sends submitted afterwards.
     */
    public void start() {
        logger.debug("start()");
        final Runnable startConnectionTask = new Runnable() {
            @Override
            public void run() {
                startHandler();
            }
        };
        synchronized (lock) {
            if (!executor.isShutdown()) {
                executor.execute(startConnectionTask);
            } else {
                logger.warn("Can't start connection handler. Executor has been shut down");
                recreateExecutor();
            }
        }
    }

    public void destroy() {
        logger.debug("destroy()");
        // Set before anything else so that queued reads and sends return at once, and shutdownNow
        // then cancels any pending reconnect wait.
        destroyed = true;
        reconnectExecutor.shutdownNow();
        synchronized (lock) {
            if (!executor.isShutdown()) {
                final Runnable stopConnectionTask = new Runnable() {
                    @Override
                    public void run() {
                        stopHandler();
                    }
                };
                executor.execute(stopConnectionTask);
                // shutdown still lets the already queued stop task run. Delayed sends still fire
                // under the executor's default policy, but they see destroyed and return.
                executor.shutdown();
                try {
                    // Waits at most one second for the stop task and ignores both the result and
                    // any interrupt, so destroy can return before the handler has stopped.
                    executor.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // ignore
                }
            } else {
                logger.warn("Executor is shut down");
                // With no live executor to run it, stop happens on the caller's thread.
                stopHandler();
            }
        }
    }

    public Class<A> getAddressClass() {
        return connectionHandler.getAddressClass();
    }

    public boolean validateValue(A address, Object value) {
        return connectionHandler.accepts(address, value);
    }

    /**
     * onConnectionLost is reported on every close. Only a close that arrives while no reconnect is
     * pending starts a new chain.
     */
    public void onConnectionClosed(String message, IOException e) {
        logger.warn("Connection closed unexpectedly: " + message, e);
        logger.warn("isReconnecting: " + reconnecting);
        listener.onConnectionLost(connectionHandler.getConnectionConfig());
        if (!reconnecting) {
            reconnecting = true;
            logger.debug("Calling waitAndReconnect()");
            waitAndReconnect();
        }
    }

    public void notifyNotReadable(Datapoint address) {
        listener.onAddressNotReadable(address);
    }

    public void notifyNotWritable(Datapoint address) {
        listener.onAddressNotWritable(address);
    }

    public void notifyInvalidValue(Datapoint address, Object value) {
        listener.onInvalidValue(address, value);
    }

    public void notifyValueReceived(Datapoint address, Object value) {
        listener.onValueReceived(address, value);
    }

    /**
     * Runs on the queue thread. After three failed attempts, onSendFailed is reported once, on top
     * of one onSendAttemptFailed per attempt.
     */
    private void performSend(A address, Object value) {
        if (destroyed) {
            logger.warn("onSendTask(): ConnectionQueue destroyed.");
            return;
        }
        // Returning false asks runWithRetries for another attempt. Each failed write reports
        // onSendAttemptFailed.
        Function1<Integer, Boolean> onSendAttempt = new Function1<Integer, Boolean>() {
            @Override
            public Boolean invoke(Integer attempt) {
                boolean success = true;
                try {
                    connectionHandler.write(address, value);
                    listener.onValueSent(address);
                } catch (IOException e) {
                    logger.warn("Temporarily failed to send value for address " + address + " (attempt " + attempt + ")", e);
                    success = false;
                    listener.onSendAttemptFailed(connectionHandler.getConnectionConfig());
                }
                return success;
            }
        };
        // Called only when ensureStarted fails before an attempt; it only logs, and the write is
        // still tried.
        Function2<Integer, IOException, Unit> onSendFailed = new Function2<Integer, IOException, Unit>() {
            @Override
            public Unit invoke(Integer attempt, final IOException e) {
                logRestartError(attempt, e);
                return Unit.INSTANCE;
            }
        };
        boolean success = runWithRetries(onSendAttempt, onSendFailed);
        if (!success) {
            logger.warn("Permanently failed to send value for address " + address);
            listener.onSendFailed(connectionHandler.getConnectionConfig());
        }
    }

    /**
     * Reads report the same per-attempt and final failures as sends, but a successful read
     * triggers no listener callback here.
     */
    private void performRead(A address) {
        if (destroyed) {
            logger.warn("onSendReadTask(): ConnectionQueue destroyed.");
            return;
        }
        Function1<Integer, Boolean> onReadAttempt = new Function1<Integer, Boolean>() {
            @Override
            public Boolean invoke(Integer attempt) {
                boolean success;
                try {
                    connectionHandler.read(address);
                    success = true;
                } catch (IOException e) {
                    logger.warn("Temporarily failed to send read for address " + address + " (attempt " + attempt + ")", e);
                    success = false;
                    listener.onReadAttemptFailed(connectionHandler.getConnectionConfig());
                }
                return success;
            }
        };
        // Unlike the send path, a start failure carrying a ConnectionException also reports its
        // error code through onHandlerError.
        Function2<Integer, IOException, Unit> onReadFailed = new Function2<Integer, IOException, Unit>() {
            @Override
            public Unit invoke(Integer attempt, final IOException e) {
                logRestartError(attempt, e);
                if (e instanceof ConnectionException) {
                    ConnectionException ce = (ConnectionException) e;
                    listener.onHandlerError(connectionHandler, ce.getErrorCode());
                }
                return Unit.INSTANCE;
            }
        };
        boolean success = runWithRetries(onReadAttempt, onReadFailed);
        if (!success) {
            logger.warn("Permanently failed to send read for address " + address);
            listener.onReadFailed(connectionHandler.getConnectionConfig());
        }
    }

    /**
     * Tries up to three times with no pause, calling ensureStarted before each attempt; a failed
     * ensureStarted goes to onFailed, but the attempt still runs. Example: attempts 1 and 2 return
     * false and attempt 3 returns true, so the result is true after two failed attempts; three
     * false results give false.
     */
    private boolean runWithRetries(Function1<Integer, Boolean> onAttempt, Function2<Integer, IOException, Unit> onFailed) {
        final int maxRetries = 3;
        int attemptCount;
        for (attemptCount = 1; attemptCount <= maxRetries; attemptCount++) {
            try {
                connectionHandler.ensureStarted();
            } catch (IOException e) {
                onFailed.invoke(attemptCount, e);
            }
            boolean success = onAttempt.invoke(attemptCount);
            if (success) {
                return true;
            }
        }
        return false;
    }

    private void pruneFinishedReads() {
        for (Iterator<ScheduledFuture<?>> iterator = scheduledReads.iterator(); iterator.hasNext(); ) {
            ScheduledFuture<?> read = iterator.next();
            if (read.isDone() || read.isCancelled()) {
                iterator.remove();
            }
        }
    }

    private void logRestartError(Integer attempt, IOException e) {
        logger.warn("Error restarting connection handler " + connectionHandler + " (attempt " + attempt + ")", e);
    }

    /**
     * ConnectionException is caught first so that its error code reaches the listener. Any other
     * IOException is logged and reported with a null code. onStarted is called only after start
     * returns normally.
     */
    private void startHandler() {
        logger.debug("onStartTask() - connectionHandler " + connectionHandler);
        try {
            connectionHandler.start();
            listener.onStarted();
        } catch (ConnectionException ce) {
            listener.onHandlerError(connectionHandler, ce.getErrorCode());
        } catch (IOException e) {
            logger.error("Error starting connection handler " + connectionHandler, e);
            listener.onHandlerError(connectionHandler, null);
        }
    }

    /**
     * Unlike start, exceptions from stop are not caught here and reach the caller.
     */
    private void stopHandler() {
        logger.debug("onStopTask() - connectionHandler " + connectionHandler);
        connectionHandler.stop();
    }

}
