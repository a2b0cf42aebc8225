/*
 * Holds protocol constants and the directory for received files, which must be set through
 * initialize() before getAbsoluteFilePath() is used. reset() clears it again, so later lookups
 * throw until the next initialize.
 */
package de.dortevo.university.mobile.languageapplication.protokol;

import android.content.Context;

import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;

import org.jalvavo.instancefactory.Fi;

public final class Constants {

    protected static String absoluteFilePath;
    protected static boolean initialized;

    public static final int VERSION = 1;

    public static final int BUFFER_SIZE = 1024;
    public static final String FILE_RELATIVE_PATH = "/received/";
    public static final double FILE_PROGRESS_REPORT_THRESHOLD = 0.05;

    /**
     * Uses the lowest int value, so it cannot clash with the small mode numbers below.
     */
    public static final int MODE_VOID = Integer.MIN_VALUE;
    public static final int MODE_UNDEFINED = -1;
    public static final int MODE_COMMAND = 0;
    public static final int MODE_FILE = 1;

    private Constants() {}

    public static void initialize() {
        initialize(Fi.get(ApplicationContext.class));
    }

    public static void initialize(final Context context) {
        // Marks the class initialized first; if getFilesDir fails, absoluteFilePath stays as it
        // was.
        initialized = true;
        absoluteFilePath = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFilesDir(context)
                .getAbsolutePath();
    }

    public static void reset() {
        initialized = false;
        absoluteFilePath = null;
    }

    public static String getAbsoluteFilePath() throws ProtokolNotInitializedException {
        ensureInitialized();
        // For a files directory "/x" this gives "/x/received/", the same suffix as
        // FILE_RELATIVE_PATH.
        return absoluteFilePath + "/received/";
    }

    protected static void ensureInitialized() throws ProtokolNotInitializedException {
        if (!initialized) {
            throw new ProtokolNotInitializedException();
        }
    }
}
