/*
 * Sends file access either to a secondary external files directory or to the app's internal
 * storage, based on the static StorageTypeManager.useExternalStorage flag. The external directory
 * is looked up once and cached in static fields. resetExternalFilesDir clears that cache, and
 * isExternalStorageAvailable forces a fresh lookup. Each accessor falls back to internal storage
 * when external storage is switched off or missing.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import androidx.annotation.Nullable;

import de.dortevo.university.mobile.languageapplication.management.StorageTypeManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class Context {
  /**
   * Cached lookup result, shared by all callers without synchronization; null means no secondary
   * directory or not yet looked up.
   */
  private static File externalStorage;
  private static boolean externalStorageTried = false;

  private Context() {
  }

  /**
   * Returns the secondary external files directory, if there is one.
   */
  @Nullable
  public static File getExternalFilesDir(android.content.Context context) {
    if (!Context.externalStorageTried) {
      Context.externalStorageTried = true;

      try {
        // The array lists the primary volume first. Only exactly two entries are accepted, so with
        // one or three volumes no external directory is used. Entry 1 may itself be null when that
        // volume is unavailable.
        File[] externalFilesDirs = context.getExternalFilesDirs("");

        if (externalFilesDirs != null && externalFilesDirs.length == 2) {
          Context.externalStorage = externalFilesDirs[1];
        }
      } catch (Throwable ignored) {
      }
    }

    return Context.externalStorage;
  }

  @Nullable
  public static File getInternalFilesDir(android.content.Context context) {
    return context.getFilesDir();
  }

  public static void resetExternalFilesDir() {
    Context.externalStorageTried = false;
    Context.externalStorage = null;
  }

  @Nullable
  public static File getFilesDir(android.content.Context context) {
    if (StorageTypeManager.useExternalStorage) {
      @Nullable File externalFilesDir = getExternalFilesDir(context);

      if (externalFilesDir != null) {
        return externalFilesDir;
      }
    }

    return Context.getInternalFilesDir(context);
  }

  @Nullable
  public static File getFileStreamPath(android.content.Context context, String filename) {
    if (StorageTypeManager.useExternalStorage) {
      File externalFilesDir = Context.getExternalFilesDir(context);

      if (externalFilesDir != null) {
        return new File(externalFilesDir, filename);
      }
    }

    return context.getFileStreamPath(filename);
  }

  /**
   * The external stream is opened in overwrite mode, like MODE_PRIVATE on the internal side.
   */
  public static FileOutputStream openFileOutput(android.content.Context context, String filename) throws FileNotFoundException {
    if (StorageTypeManager.useExternalStorage) {
      File externalFilesDir = Context.getExternalFilesDir(context);

      if (externalFilesDir != null) {
        File outputFile = new File(externalFilesDir, filename);

        return new FileOutputStream(outputFile);
      }

    }

    return context.openFileOutput(filename, android.content.Context.MODE_PRIVATE);
  }

  public static FileInputStream openFileInput(android.content.Context context, String filename) throws FileNotFoundException {
    if (StorageTypeManager.useExternalStorage) {
      File externalFilesDir = Context.getExternalFilesDir(context);

      if (externalFilesDir != null) {
        File inputFile = new File(externalFilesDir, filename);

        return new FileInputStream(inputFile);
      }
    }

    return context.openFileInput(filename);
  }

  /**
   * Resetting first makes the answer reflect the current volumes, and it also refreshes the cache
   * used by later getFilesDir calls.
   */
  public static Boolean isExternalStorageAvailable(android.content.Context context) {
    Context.resetExternalFilesDir();

    @Nullable File externalFilesDir = getExternalFilesDir(context);

    return externalFilesDir != null;
  }
}
