/*
 * Accepts files whose path ends in .log or .log.gz, checked case-sensitively; the shared instance
 * is the listing filter for all log files, plain and compressed.
 */
package org.slf4j.impl;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileFilter;

final class AllLogFilesFilter implements FileFilter {
    public static final AllLogFilesFilter INSTANCE;

    static {
        INSTANCE = new AllLogFilesFilter();
    }

    @Override
    public final boolean accept(final File file) {
        final String path = file.getPath();
        return StringsKt.endsWith(path, ".log", false) || StringsKt.endsWith(path, ".log.gz", false);
    }
}
