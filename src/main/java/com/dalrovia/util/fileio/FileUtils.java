/*
 * File helpers. copyFile copies a file's bytes through NIO channels and then gives the target the
 * source's modification time. deleteDirectory removes a directory tree depth first and reports
 * whether every entry and the directory itself were deleted.
 */
package com.dalrovia.util.fileio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

  public static void copyFile(File src, File dst) throws IOException {
    copyFileWithOptions(src, dst, true);
  }

  private static void copyFileWithOptions(File src, File dst, boolean preserveFileDate)
      throws IOException {
    if (!dst.exists()) {
      dst.createNewFile();
    }

    FileInputStream srcStream = null;
    FileOutputStream dstStream = null;

    try {
      srcStream = new FileInputStream(src);
      dstStream = new FileOutputStream(dst);

      FileChannel srcChannel = srcStream.getChannel();
      FileChannel dstChannel = dstStream.getChannel();

      // Repeats transferTo until the whole source size has been moved.
      long size = srcChannel.size();
      long position = 0;
      // transferTo may move fewer bytes than asked, so position advances by each returned count
      // until it reaches the size read once at the start.
      while (position < size) {
        position += srcChannel.transferTo(position, size - position, dstChannel);
      }
      // The nested finally blocks make the second close run even if the first one throws.
      try {
        dstChannel.close();
      } finally {
        srcChannel.close();
      }
    } finally {
      try {
        if (srcStream != null) {
          srcStream.close();
        }
      } finally {
        if (dstStream != null) {
          dstStream.close();
        }
      }
    }
    if (preserveFileDate) {
      dst.setLastModified(src.lastModified());
    }
  }

  /**
   * Deletes a directory recursively.
   *
   * @param directory directory to delete
   * @return 'true' if successful, 'false' otherwise
   */
  public static boolean deleteDirectory(File directory) {
    if ((directory == null) || !directory.isDirectory()) {
      return false;
    }
    return deleteRecursively(directory);
  }

  private static boolean deleteRecursively(File directory) {
    if (directory == null) {
      return false;
    }
    final File[] files = directory.listFiles();
    boolean filesDeleted = true;
    if (files != null) {
      for (File file : files) {
        boolean fileDeleted = false;
        if (file.isDirectory()) {
          fileDeleted = deleteRecursively(file);
        } else if (file.isFile()) {
          fileDeleted = file.delete();
        }
        // One failed entry makes the result false, but the loop still tries the rest; an entry
        // that is neither a file nor a directory counts as failed and is left in place.
        filesDeleted &= fileDeleted;
      }
    }
    // This is attempted even after child failures, and then it also returns false because the
    // directory is not empty.
    final boolean directoryDeleted = directory.delete();
    return filesDeleted & directoryDeleted;
  }
}
