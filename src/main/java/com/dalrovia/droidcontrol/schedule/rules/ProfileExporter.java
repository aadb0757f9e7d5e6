/*
 * Packs raw profile bytes into an in-memory zip archive holding one entry named "profile.a3p" and
 * saves it through AppStorageUtil under "profiles". export builds a timestamped file name, zips
 * the bytes and returns the File that saveFile hands back.
 */
package com.dalrovia.droidcontrol.schedule.rules;

import com.dalrovia.util.AppStorageUtil;
import com.dalrovia.util.fileio.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ProfileExporter {
   private final byte[] profileData;
   private final String profileName;

   public ProfileExporter(byte[] rawProfileData, String profileName) {
      this.profileData = rawProfileData;
      this.profileName = profileName;
   }

   private final byte[] zipProfile() throws IOException {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      try (ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream)) {
         ZipEntry entry = new ZipEntry("profile.a3p");
         // Method 8 is ZipEntry.DEFLATED, so the entry is compressed. The uncompressed size is
         // taken from the byte array length.
         entry.setMethod(8);
         entry.setSize((long)this.profileData.length);
         entry.setTime(System.currentTimeMillis());
         zipOutputStream.putNextEntry(entry);
         StreamUtils.copyAndClose(new ByteArrayInputStream(this.profileData), zipOutputStream, true, false);
         zipOutputStream.closeEntry();
         // Write the central directory so the returned bytes form a complete archive
         zipOutputStream.finish();
         byte[] zipped = byteArrayOutputStream.toByteArray();
         return zipped;
      }
   }

   public final File export() throws IOException {
      String fileName = this.buildFileName();
      byte[] zippedProfile = this.zipProfile();
      return AppStorageUtil.INSTANCE.saveFile("profiles", fileName, zippedProfile);
   }

   /**
    * Produces "ProfileNoImages_<profileName>_<yyyyMMdd-HHmmss>.a3z" from the current local time.
    * The US locale keeps the digits ASCII whatever the device language is, and two exports in the
    * same second get the same name.
    */
   private final String buildFileName() {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
      String timestamp = dateFormat.format(new Date());
      return "ProfileNoImages_" + this.profileName + '_' + timestamp + ".a3z";
   }
}
