package org.slf4j.impl;

import j.f0.f_2;

import java.io.File;
import java.io.FileFilter;

/**
 * Used by getLogFiles to select plain and compressed log files alike. It tests the full path, not
 * only the name.
 */
final class AllLogFilesFilter implements FileFilter {
    public static final AllLogFilesFilter INSTANCE;

    static {
        INSTANCE = new AllLogFilesFilter();
    }

    @Override
    public final boolean accept(final File file) {
        final String path = file.getPath();
        return f_2.h(path, ".log", false, 2, null) || f_2.h(path, ".log.gz", false, 2, null);
    }
}
