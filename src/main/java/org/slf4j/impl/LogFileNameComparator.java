/*
 * Orders files by comparing their plain names and ignoring parent paths; for these date-prefixed
 * log names this sorts older days first in each directory listing.
 */
package org.slf4j.impl;

import java.io.File;
import java.util.Comparator;

final class LogFileNameComparator<T> implements Comparator<File> {
    public static final LogFileNameComparator INSTANCE;

    static {
        INSTANCE = new LogFileNameComparator();
    }

    @Override
    public final int compare(final File file, final File file2) {
        final String name = file.getName();
        return name.compareTo(file2.getName());
    }
}
