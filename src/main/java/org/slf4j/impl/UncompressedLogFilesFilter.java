package org.slf4j.impl;

import j.f0.f_2;

import java.io.File;
import java.io.FileFilter;

/**
 * Selects only plain log files, which are the candidates for compression.
 */
final class UncompressedLogFilesFilter implements FileFilter {
    public static final UncompressedLogFilesFilter INSTANCE;

    static {
        INSTANCE = new UncompressedLogFilesFilter();
    }

    @Override
    public final boolean accept(final File file) {
        final String path = file.getPath();
        return f_2.h(path, ".log", false, 2, null);
    }
}
