/*
 * Clears the shared Documents/_sytaVik/Logger/ folder and then copies a set of log files into it
 * through MediaStore. copyLoggerFiles first queries that folder's rows and deletes each one by
 * display name: directly on disk below Android 10, and by MediaStore URI from Android 10 on. It
 * then inserts a new row for each file and streams the file's bytes into it. The lookups share one
 * query built by getCursor, and the extension table in getMimeTypeAndContentUri picks which
 * MediaStore collection a delete searches. The ContentResolver taken in the constructor serves
 * every query, insert, open and delete.
 */
package com.sytavik.sytavik_sonos;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Objects;

/**
 * Copies log files into the shared Documents/_sytaVik/Logger/ folder through MediaStore and
 * clears that folder of earlier copies first.
 */
public class Files_sytaVik_PlugIn
{

  /**
   * Prefix placed in front of every log message of this class; it is built once in the
   * constructor.
   */
  private String TAG;

  /**
   * Folder under the shared directory; joined with "Logger/" it gives the relative path used for
   * the MediaStore query and insert, and, below Android 10, the on-disk delete path.
   */
  public final String FILE_NAME_ROOT = "_sytaVik/";
  private final ContentResolver contentResolver;

  /**
   * Holds the two results of the extension lookup; the field defaults are kept when no extension
   * matches.
   */
  static class MimeTypeAndContentUri
  {
    String mimeType = "";
    Uri contentUri = null;
  }

  /**
   * Keeps the context's ContentResolver for all later MediaStore calls of this instance.
   */
  public Files_sytaVik_PlugIn(Context kontext)
  {
    contentResolver = kontext.getContentResolver();
    // TAG is still null here, so the prefix becomes "nullFiles_sytaVik_PlugIn : ".
    TAG = TAG + "Files_sytaVik_PlugIn : ";

  }

  /**
   * Deleting before copying removes the folder's earlier rows before new rows with the same names
   * are inserted; a null array only clears the folder.
   */
  public void copyLoggerFiles(File[] logFiles)
  {
    // The "external" Files collection covers all file types, so the folder query is not limited to
    // one media kind.
    Uri dataUri = MediaStore.Files.getContentUri("external");

    delAllFilesInDir(dataUri, Environment.DIRECTORY_DOCUMENTS);

    if (logFiles != null)
    {
      for (File file : logFiles)
      {
        copyFilesLogger(file);
      }
    }
  }

  /**
   * Returns a cursor over display name and _ID of every row whose relative path is exactly
   * "<subDir>/_sytaVik/Logger/", or null if the query throws. The caller must close it.
   */
  @Nullable
  private Cursor getCursor(Uri dataUri, @NonNull String subDir)
  {
    try
    {
      String selection = MediaStore.MediaColumns.RELATIVE_PATH + "=?";
      // Exact match on the relative path, e.g. "Documents/_sytaVik/Logger/"; rows in subfolders of
      // Logger do not match.
      String[] selectionArgs = new String[] { subDir + File.separator + FILE_NAME_ROOT + "Logger/" };
      String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns._ID };

      return contentResolver.query(dataUri, projection, selection, selectionArgs, null);
    }
    catch (Exception e)
    {
      // Any failure is logged and reported as a null cursor, which both callers treat as no rows.
      MainApplication.Logger.error ("{}getCursor e:{}", TAG, e.getMessage());
    }
    return null;
  }

  /**
   * Walks every row of the folder and deletes it by display name; each delete runs its own lookup
   * query, so this cursor stays open until the loop ends.
   */
  private void delAllFilesInDir(Uri dataUri, @NonNull String subDir)
  {
    String column = MediaStore.MediaColumns.DISPLAY_NAME;

    Cursor cursor = getCursor(dataUri,subDir);
    if (cursor == null)
      return;

    while (cursor.moveToNext())
    {
      @SuppressLint("Range")
      String displayName = cursor.getString(cursor.getColumnIndexOrThrow(column));
      deleteFileSytavik(displayName);
    }
    cursor.close();
  }

  /**
   * Maps a file extension to a MIME type and the MediaStore collection that holds that type. An
   * unknown or empty extension leaves mimeType "" and contentUri null.
   */
  @NonNull
  private MimeTypeAndContentUri getMimeTypeAndContentUri(String name)
  {
    MimeTypeAndContentUri mimeTypeAndContentUri = new MimeTypeAndContentUri();
    String extension;

   try
    {
      extension = getExtension(name);

      // The switch is case-sensitive: "LOG" or "Jpg" match no case, and the defaults are kept.
      switch (extension)
      {
        case "csv":
          mimeTypeAndContentUri.mimeType = "text/csv";
          mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri("external");
          break;
        case "css":
          mimeTypeAndContentUri.mimeType = "text/css";
          mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri("external");
          break;
        case "zip":
          mimeTypeAndContentUri.mimeType = "application/zip";
          mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri("external");
          break;
        case "mp3":
          mimeTypeAndContentUri.mimeType = "audio/mpeg";
          // Audio and image types point at their own collections, so a delete for these names
          // searches that collection rather than Files.
          mimeTypeAndContentUri.contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
          break;
        case "mp4":
          mimeTypeAndContentUri.mimeType = "audio/mp4";
          mimeTypeAndContentUri.contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
          break;
        case "wav":
          mimeTypeAndContentUri.mimeType = "audio/wav";
          mimeTypeAndContentUri.contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
          break;
        case "html":
          mimeTypeAndContentUri.mimeType = "text/html";
          mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri("external");
          break;
        case "log":
        case "txt":
          mimeTypeAndContentUri.mimeType = "text/plain";
          mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri("external");
          break;
        case "jpeg":
        case "jpg":
          mimeTypeAndContentUri.mimeType = "image/jpeg";
          mimeTypeAndContentUri.contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
          break;
        case "png":
          mimeTypeAndContentUri.mimeType = "image/png";
          mimeTypeAndContentUri.contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
          break;
        case "xml":
          mimeTypeAndContentUri.mimeType = "application/xml";
          mimeTypeAndContentUri.contentUri = MediaStore.Files.getContentUri("external");
          break;
      }
    }
    catch (Exception e)
    {
        MainApplication.Logger.error("{}getMimeTypeAndContentUri Filenname:{}   e:{}", TAG, name, e.getMessage());
    }

    return mimeTypeAndContentUri;
  }

  /**
   * Returns the content URI of the first row whose display name equals fileName ignoring case,
   * built from the row's _ID, or null when nothing matches or the query fails; e.g. a row
   * "App.log" with _ID 57 matches "app.log" and yields dataUri with "/57" appended.
   */
  @Nullable
  private Uri getUriFromFile(Uri dataUri, @NonNull String fileName, @NonNull String subDir)
  {
    String column = MediaStore.MediaColumns.DISPLAY_NAME;

    // try-with-resources closes the cursor on every return path; a null resource is not closed,
    // and the explicit check below returns null for it.
    try (Cursor cursor = getCursor(dataUri, subDir))
    {
      if (cursor == null)
        return null;

      while (cursor.moveToNext())
      {
        @SuppressLint("Range")
        String displayName = cursor.getString(cursor.getColumnIndexOrThrow(column));
        // Locale.ROOT keeps the case folding independent of the device language.
        if (displayName.toLowerCase(Locale.ROOT).equals(fileName.toLowerCase(Locale.ROOT)))
        {
          @SuppressLint("Range")
          int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
          long id = cursor.getLong(columnIndex);

          return ContentUris.withAppendedId(dataUri, id);
        }
      }
    }
    catch (Exception e)
    {
      MainApplication.Logger.error("{}getUri e:{}", TAG, e.getMessage());
    }

    return null;
  }

  private void deleteFileSytavik(String fileName)
  {
    // Below Android 10 the file is removed directly on disk; from Android 10 on, the MediaStore
    // row is looked up and deleted through the resolver.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
    {
      File file = new File(Environment.getExternalStorageDirectory() + File.separator + FILE_NAME_ROOT + "Logger/" + fileName);
      try
      {
        // A missing file is skipped without a message; a failed delete is logged without the file
        // name.
        if (file.exists())
        {
          if(!file.delete())
          {
            MainApplication.Logger.error("{}deleteFileSytavik ", TAG);
          }
        }
      }
      catch (Exception e)
      {
        MainApplication.Logger.error("{}deleteFileSytavik  e: {}", TAG, e.getMessage());
      }
    }
    else
    {
      // The collection depends on the extension; for one that is not in the table, contentUri
      // stays null.
      MimeTypeAndContentUri mimeTypeAndContentUri = getMimeTypeAndContentUri(fileName);
      Uri uri = getUriFromFile(mimeTypeAndContentUri.contentUri, fileName, Environment.DIRECTORY_DOCUMENTS);

      try
      {
        // Nothing is deleted when the lookup found no row.
        if (uri != null)
          contentResolver.delete(uri, null, null);
      }
      catch (Exception e)
      {
        MainApplication.Logger.error("{}deleteFileSytavik  e: {}", TAG, e.getMessage());
      }
    }
  }
  @NonNull
  private String getExtension(@NonNull String path)
  {
    // Takes the text after the last dot, e.g. "trace.v2.log" gives "log". A name with no dot, or
    // whose only dot is the first character like ".log", gives an empty extension because last
    // must be above 0.
    int last = path.lastIndexOf('.');
    if (last > 0)
      return path.substring(last + 1);
    return "";
  }


  /**
   * Inserts a new MediaStore row in Documents/_sytaVik/Logger/ named after logFile and streams
   * the file's bytes into it.
   */
  private void copyFilesLogger(@NonNull File logFile)
  {
    String outputFileName = logFile.getName();

    // Only txt, log and zip get a MIME type; any other extension inserts a null MIME_TYPE value.
    String extension = getExtension(outputFileName);
    String mimetype = null;
    switch (extension)
    {
      case "txt":
      case "log":
        mimetype = "text/plain";
        break;
      case "zip":
        mimetype = "application/zip";
        break;
    }

    InputStream inputStream = null;
    OutputStream outputStream = null;
    Uri targetUri;
    try
    {

      ContentValues contentValues = new ContentValues();
      contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, logFile.getName());
      contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimetype);
      contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + File.separator + FILE_NAME_ROOT + "Logger/");

      // insert returns the new row's URI or null; requireNonNull turns a null into an exception,
      // which the generic catch logs.
      targetUri = contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
      // Mode "rwt" opens the row for writing and truncates any existing content.
      outputStream = contentResolver.openOutputStream(Objects.requireNonNull(targetUri), "rwt");

      inputStream = new FileInputStream(logFile);

      byte[] buffer = new byte[4096];

      int read;
      // Copies in 4096-byte chunks until read returns -1 at end of stream; e.g. a 10000-byte file
      // is written as 4096, 4096 and 1808 bytes.
      while ((read = inputStream.read(buffer)) > 0)
      {
        outputStream.write(buffer, 0, read);
      }

    }
    catch (FileNotFoundException e)
    {
      MainApplication.Logger.error("{}copyFilesLogger File not found  e:{}", TAG, e.getMessage());

    }
    catch (Exception e)
    {
      MainApplication.Logger.error("{}copyFilesLogger   e:{}", TAG, e.getMessage());
    }
    finally
    {
      // Both streams are closed here whether the copy succeeded or threw.
      try
      {
        if (inputStream != null)
          inputStream.close();
        if (outputStream != null)
          outputStream.close();
      }
      catch (IOException e)
      {
        MainApplication.Logger.error("{}copyFilesLogger close Strean Filenname:{}   e:{}", TAG, outputFileName, e.getMessage());
      }
    }
  }

}
