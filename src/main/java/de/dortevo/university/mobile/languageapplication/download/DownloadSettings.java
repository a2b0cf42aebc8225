/*
 * Progress mode constants: counting by items equals the default mode 0, and counting by size is 1.
 */
package de.dortevo.university.mobile.languageapplication.download;

public final class DownloadSettings {


    public final static int MODE_PROGRESS = 0;

    public final static int MODE_PROGRESS_BY_ITEMS = MODE_PROGRESS;
    public final static int MODE_PROGRESS_BY_SIZE = 1;


    private DownloadSettings() {
        super();
    }


}
