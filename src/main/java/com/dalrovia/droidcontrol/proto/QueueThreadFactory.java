/*
 * Creates each queue worker thread in a new thread group, with a fixed name and a requested stack
 * of 16 MiB; the Thread constructor treats that size as a hint the platform may ignore.
 */
package com.dalrovia.droidcontrol.proto;

import java.util.concurrent.ThreadFactory;

final class QueueThreadFactory implements ThreadFactory {

    public static final QueueThreadFactory INSTANCE = new QueueThreadFactory();
    private QueueThreadFactory() {
    }

    public final Thread newThread(Runnable r) {
        final int stackSize = 16 * 1024 * 1024;
        final String threadName = "connectionQueueThread";
        final String groupName = "connectionQueueThreadGroup";
        final ThreadGroup group = new ThreadGroup(groupName);
        final Thread t = new Thread(group, r, threadName, stackSize);
        return t;
    }

}
