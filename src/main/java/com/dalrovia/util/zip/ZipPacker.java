package com.dalrovia.util.zip;

import com.dalrovia.util.fileio.StreamUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import lombok.SneakyThrows;

/**
 * ZipPacker utility for bundling and compressing a directory.
 * <p/>
 * Usage example:
 * 
 * <pre>
 * File logs = new File("/path/to/logs");
 * File output = new File("/path/to/logs.zip");
 * ZipPacker packer = new ZipPacker().setEntryFilter(entryFilter);
 * packer.zipDirectoryToFile(logs, output);
 * </pre>
 */
public final class ZipPacker
{
    /**
     * compressionMethod only applies to entries that shouldStore routes to writeStoredEntry.
     * Entries routed the other way are always deflated.
     */
    private EntryFilter entryFilter = EntryFilter.DEFAULT_FILTER;
    private PathFilter pathFilter = PathFilter.ACCEPT_ALL;
    private int compressionMethod = ZipEntry.STORED;

    /**
     * Writes the directory entries to the zip.
     * 
     * @param zipOutput The zip stream to write to.
     * @param pathInZip The path inside the archive.
     * @param dir The directory (full path) that is being zipped.
     * @throws IOException If the stream cannot be closed.
     */
    private void writeDirectoryEntry(final ZipOutputStream zipOutput, final String pathInZip, final File dir)
            throws IOException
    {
        // Directories are written as empty, stored entries without contents.
        final ZipEntry zipEntry = new ZipEntry(pathInZip);
        // ZipOutputStream requires a STORED entry to have its size, compressed size and CRC set
        // before putNextEntry. Zero is correct for all three with empty content.
        zipEntry.setMethod(ZipEntry.STORED);
        zipEntry.setSize(0);
        zipEntry.setCompressedSize(0);
        zipEntry.setCrc(0);
        zipEntry.setTime(dir.lastModified());
        zipOutput.putNextEntry(zipEntry);
        zipOutput.closeEntry();
    }

    /**
     * Writes entries for all the directories (recursively) to the zip stream.
     *
     * @param zipOut The zip stream to write to.
     * @param prefix The prefix of the directory.
     * @param current The current directory.
     * @throws IOException If there is an I/O error.
     */
    private void addDirectories(final ZipOutputStream zipOut, final String prefix, final File current)
            throws IOException
    {
        if (current == null)
        {
            return;
        }

        // File.listFiles gives no fixed order, so the order of entries in the archive follows the
        // file system.
        for (final File f : current.listFiles())
        {
            if (f.isDirectory())
            {
                // The trailing slash marks the entry as a directory in the archive. A rejected
                // directory skips its whole subtree.
                final String path = prefix + f.getName() + "/";
                if (pathFilter.accept(path))
                {
                    writeDirectoryEntry(zipOut, path, f);
                    addDirectories(zipOut, path, f);
                }
            }
        }
    }

    /**
     * Writes the files of the directory and its sub-directories (recursively)
     * to the zip stream.
     *
     * @param out The zip stream to write to.
     * @param prefix The relative prefix.
     * @param current The current directory.
     * @throws IOException If there is an I/O error.
     */
    private void addFiles(final ZipOutputStream out, final String prefix, final File current) throws IOException
    {
        if (current == null)
        {
            return;
        }

        // All files of a directory are written before its subdirectories are entered.
        for (final File f : current.listFiles())
        {
            if (f.isFile())
            {
                final String path = prefix + f.getName();
                if (pathFilter.accept(path))
                {
                    addEntry(out, path, f);
                }
            }
        }

        for (final File f : current.listFiles())
        {
            if (f.isDirectory())
            {
                final String path = prefix + f.getName() + "/";
                // This is the same check as in addDirectories, so files are only added under
                // directories whose entry was written.
                if (pathFilter.accept(path))
                {
                    addFiles(out, path, f);
                }
            }
        }
    }

    /**
     * Adds an entry to the specified {@link ZipOutputStream}. First the
     * {@link EntryFilter} is evaluated to include or exclude the entry in the
     * archive. Then the entry is written stored or deflated, as decided by
     * {@link EntryFilter#shouldStore(File)}.
     *
     * @param out The zip stream to add the entry to.
     * @param pathInZip The relative path of the entry in the zip.
     * @param file The file for the entry.
     * @throws IOException If the stream cannot be closed.
     */
    private void addEntry(final ZipOutputStream out, final String pathInZip, final File file) throws IOException
    {
        // The inclusion check runs first, so shouldStore is only asked about included files.
        if (!entryFilter.shouldInclude(file))
        {
            // File was explicitly excluded by the filter.
            return;
        }

        if (entryFilter.shouldStore(file))
        {
            writeStoredEntry(out, pathInZip, file);
        }
        else
        {
            writeDeflatedEntry(out, pathInZip, file);
        }
    }

    /**
     * Compute the crc32 of the file.
     * 
     * @param file The file.
     * @return long
     * @throws IOException If an unexpected exception occurs of a io exception is
     *             thrown.
     */
    private long computeCrc(final File file) throws IOException
    {
        // A STORED entry needs its CRC before any data is written, so the file is read once here
        // and again when it is copied.
        final InputStream is = new FileInputStream(file);
        try
        {
            final CRC32 crc32 = new CRC32();
            final byte[] buffer = new byte[1024];
            int result = 0;
            while (true)
            {
                result = is.read(buffer);
                if (result < 0)
                {
                    break;
                }
                crc32.update(buffer, 0, result);
            }
            return crc32.getValue();
        }
        finally
        {
            is.close();
        }
    }

    /**
     * Writes the entry deflated. The deflate algorithm is applied by the
     * zip stream itself, so no crc or compressed size is computed in advance.
     * 
     * @param zipOutput The zip stream to write to.
     * @param pathInZip The path inside the archive.
     * @param file The file that is being zipped.
     * @throws IOException If the stream cannot be closed.
     */
    private void writeDeflatedEntry(final ZipOutputStream zipOutput, final String pathInZip, final File file)
            throws IOException
    {
        final ZipEntry zipEntry = new ZipEntry(pathInZip);
        zipEntry.setMethod(ZipEntry.DEFLATED);
        // ZipOutputStream checks this size against the bytes written, so a file whose length
        // changes during the copy makes closeEntry throw a ZipException.
        zipEntry.setSize(file.length());

        zipEntry.setTime(file.lastModified());
        zipOutput.putNextEntry(zipEntry);
        StreamUtils.copyAndClose(new FileInputStream(file), zipOutput, true, false);
        zipOutput.closeEntry();
    }

    /**
     * Writes the entry stored. Both the crc and compressed and decompressed
     * sizes are computed in advance. Support for both compressed and
     * uncompressed files, depending on the {@link ZipEntry#STORED} and the
     * {@link #compressionMethod} (either of these specific).
     * 
     * @param zipOutput The zip stream to write to.
     * @param pathInZip The path inside the archive.
     * @param file The file that is being zipped.
     * @throws IOException If the stream cannot be closed.
     */
    private void writeStoredEntry(final ZipOutputStream zipOutput, final String pathInZip, final File file)
            throws IOException
    {
        // Store uncompressed.
        final ZipEntry zipEntry = new ZipEntry(pathInZip);
        // compressionMethod may be DEFLATED here. The compressed size is then left for the stream
        // to fill in, while the size and CRC set here are still checked against the data.
        zipEntry.setMethod(compressionMethod);
        zipEntry.setSize(file.length());
        if (compressionMethod == ZipEntry.STORED)
        {
            // A STORED entry's compressed size must equal its size.
            zipEntry.setCompressedSize(file.length());
        }
        // If the file changes between this read and the copy, closeEntry throws a ZipException
        // because of the CRC mismatch.
        zipEntry.setCrc(computeCrc(file));

        zipEntry.setTime(file.lastModified());
        zipOutput.putNextEntry(zipEntry);
        StreamUtils.copyAndClose(new FileInputStream(file), zipOutput, true, false);
        zipOutput.closeEntry();
    }

    /**
     * Set the compression method to be used when a ZIP record is added for a
     * file that is to be stored, rather that deflate. The compression method
     * should be one of the methods defines in the {@link java.util.zip.ZipEntry}
     * class which currently is either {@link ZipEntry#STORED} or
     * {@link ZipEntry#DEFLATED}
     * 
     * @param compressionMethod The compression type
     * @return The packers instance on which the call was done
     */
    public ZipPacker setCompressionMethod(final int compressionMethod)
    {
        // The value is not checked here. ZipEntry.setMethod rejects anything other than STORED or
        // DEFLATED only when the next stored entry is written.
        this.compressionMethod = compressionMethod;
        return this;
    }

    /**
     * Sets the {@link EntryFilter} for this zip packer, should be set at the first
     * construction so that all entries can be correctly filtered.
     *
     * @param entryFilter The filter instance to control which files and
     *        directories should be included in a zip archive.
     * @return This packer instance, to allow chaining method calls.
     */
    public ZipPacker setEntryFilter(final EntryFilter entryFilter)
    {
        this.entryFilter = entryFilter;
        return this;
    }

    /**
     * Bundles all the files (recursively) of a directory into a ZIP file.
     *
     * @param baseDir The base directory to build an archive from.
     * @param outputzipFile The file to write the zipped archive to.
     */
    @SneakyThrows
    public void zipDirectoryToFile(final File baseDir, final File outputzipFile)
    {
        // Checked before the output file is opened, so a bad base directory never creates an
        // output file.
        if (!baseDir.isDirectory())
        {
            throw new FileNotFoundException("Not a dir: " + baseDir);
        }

        final OutputStream out = new FileOutputStream(outputzipFile);
        try
        {
            zipDirectory(baseDir, out);
        }
        finally
        {
            // Runs on failure too. After success the stream is already closed by zipOut.close, and
            // closing it again does nothing further.
            out.close();
        }
    }

    /**
     * Bundles all the files (recursively) into a ZIP file and writes them to an
     * {@link OutputStream}.
     *
     * @param baseDir The base directory to build an archive from.
     * @param out The stream to write the zipped archive to.
     * @throws IOException If there is an I/O error.
     */
    public void zipDirectory(final File baseDir, final OutputStream out) throws IOException
    {
        if (!baseDir.isDirectory())
        {
            throw new FileNotFoundException("Not a dir: " + baseDir);
        }

        // Closing zipOut writes the central directory and also closes the caller's stream. On an
        // exception neither happens.
        final ZipOutputStream zipOut = new ZipOutputStream(out);
        final String prefix = "";
        // All directory entries come before any file entry. The base directory gets no entry of
        // its own, and paths are relative to it.
        addDirectories(zipOut, prefix, baseDir);
        addFiles(zipOut, prefix, baseDir);
        zipOut.close();
    }

}
