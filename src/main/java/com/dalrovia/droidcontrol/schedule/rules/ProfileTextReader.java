/*
 * Reads a whole file or stream as UTF-8 text and parses it into a JSONObject, turning any
 * IOException into a SchedulerException. readFile opens and closes the file itself and hands the
 * stream to readStream.
 */
package com.dalrovia.droidcontrol.schedule.rules;

import com.dalrovia.util.fileio.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

public abstract class ProfileTextReader {

   protected static final Charset charset = Charset.forName("UTF-8");
   public static final ProfileTextReader.Companion Companion = new ProfileTextReader.Companion();

   public final org.json.JSONObject readFile(File file) {
      try (FileInputStream stream = new FileInputStream(file)) {
         return this.readStream(stream);
      } catch (IOException e) {
         throw new SchedulerException(e);
      }
   }

   /**
    * Does not close inputStream, so the caller keeps ownership of it. Malformed JSON raises
    * org.json's unchecked JSONException, which is not wrapped.
    */
   public final org.json.JSONObject readStream(InputStream inputStream) {
      try {
         InputStreamReader reader = new InputStreamReader(inputStream, charset);
         StringWriter writer = new StringWriter();
         StreamUtils.copyChars(reader, writer);
         return new org.json.JSONObject(writer.toString());
      } catch (IOException e) {
         throw new SchedulerException(e);
      }
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Exposes the shared UTF-8 charset used by both read methods.
       */
      public final Charset getCharset() {
         return ProfileTextReader.charset;
      }
   }
}
