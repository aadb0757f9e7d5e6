package com.dalrovia.util.zip;

import java.io.File;

/**
 * Abstraction that allows for filtering entries that should be included in a
 * {@link ZipPacker}.
 */
public interface EntryFilter
{

    /**
     * Default entry filter, implements {@link #shouldStore(File)} to accept
     * everything > 20 bytes, and
     * {@link #shouldInclude(File)} to always accept.
     */
    EntryFilter DEFAULT_FILTER = new EntryFilter()
    {
        // Files over 20 bytes go to writeStoredEntry, which uses ZipPacker's compressionMethod.
        // Files of 20 bytes or fewer are always deflated.
        public boolean shouldStore(final File f)
        {
            return f.length() > 20;
        }

        // Every file is included. Exclusion is left to custom filters.
        public boolean shouldInclude(final File f)
        {
            return true;
        }
    };

    /**
     * Whether or not a file should be stored only, or, for example, deflated.
     * Only files can be stored instead of deflated, for example, files already
     * zipped.
     * 
     * @param file The file to inspect.
     * @return The decision for storing or deflating, true for storing, false for
     *         deflation.
     */
    boolean shouldStore(File file);

    /**
     * Whether or not the given file should be included in a archive.
     * 
     * @param file The file to inspect for decision making.
     * @return True if the file should be in the archive, false if it should be
     *         excluded.
     */
    boolean shouldInclude(File file);

}
