/*
 * Accepts only files whose path ends in .log, checked case-sensitively, so .log.gz archives are
 * excluded; it selects the files still waiting for compression.
 */
package org.slf4j.impl;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileFilter;

final class UncompressedLogFilesFilter implements FileFilter {
    public static final UncompressedLogFilesFilter INSTANCE;

    static {
        INSTANCE = new UncompressedLogFilesFilter();
    }

    @Override
    public final boolean accept(final File file) {
        final String path = file.getPath();
        return StringsKt.endsWith(path, ".log", false);
    }
}
