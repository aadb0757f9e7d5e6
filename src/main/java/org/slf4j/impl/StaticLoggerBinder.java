/*
 * slf4j 1.7 locates this class by name and asks getSingleton for the logger factory. The factory
 * keeps one AndroidLogger per name, so repeated lookups of a name return the same instance.
 */
package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.spi.LoggerFactoryBinder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Binds slf4j 1.7 to {@link AndroidLogger}.
 */
public final class StaticLoggerBinder implements LoggerFactoryBinder {
    public static String REQUESTED_API_VERSION = "1.7.36";
    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();
    private final ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<>();
    /**
     * computeIfAbsent builds at most one logger per name, even with concurrent callers.
     */
    private final ILoggerFactory loggerFactory = name -> loggers.computeIfAbsent(name, AndroidLogger::new);

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    public String getLoggerFactoryClassStr() {
        return AndroidLogger.class.getName();
    }
}
