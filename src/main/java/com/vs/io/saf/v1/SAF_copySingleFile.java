/*
 * Copies the bytes of a local File into a document Uri. It opens the content resolver's output
 * stream and transfers data between the two file channels.
 */
package com.vs.io.saf.v1;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class SAF_copySingleFile
{
  public static void copyFileToDocumentFileUri(Context p_context, File f_from, DocumentFile f_where) throws Exception
  {
    copyFileToDocumentFileUri(p_context, f_from, f_where.getUri());
  }

  public static void copyFileToDocumentFileUri(Context p_context, File f_from, Uri f_where) throws Exception
  {
    FileOutputStream outStream = null;
    FileInputStream inStream = null;
    try {
      inStream = new FileInputStream(f_from);
      // The cast needs the provider to return a FileOutputStream, because only that type exposes
      // the channel used below; any other stream type fails with ClassCastException.
      outStream = (FileOutputStream) p_context.getContentResolver().openOutputStream(f_where);
      FileChannel inChannel = inStream.getChannel();
      FileChannel outChannel = outStream.getChannel();
      long done = 0;
      // transferTo can move fewer bytes than asked, so the loop moves the offset forward until it
      // reaches the input's size. An empty source skips the loop and writes nothing.
      while (done < inChannel.size())
        done += inChannel.transferTo(done, inChannel.size() - done, outChannel);
    } finally {
      // Errors on close are printed and not rethrown, so they neither hide a copy error nor reach
      // the caller.
      try {
        if (inStream != null) inStream.close();
        if (outStream != null) outStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
