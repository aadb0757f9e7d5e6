package com.dalrovia.util.zip;

/**
 * Abstraction to filter which files and directories should be included in a
 * {@link ZipPacker}.
 */
public interface PathFilter
{

    /**
     * ZipPacker's default path filter, so every file and directory path passes unless another
     * filter is used.
     */
    PathFilter ACCEPT_ALL = AcceptAll::accept;
    /**
     * Filters a path. A path can be a file or a directory.
     * 
     * @param path The relative path of the file or directory to be zipped.
     * @return True if the path should be included in the zip, false if it
     *         should be ignored.
     */
    boolean accept(String path);

}
