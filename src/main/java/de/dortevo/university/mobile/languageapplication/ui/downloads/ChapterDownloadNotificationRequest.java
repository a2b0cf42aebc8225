/*
 * Immutable holder pairing a download keeper key with an int notification value, both set once at
 * construction.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads;

public final class ChapterDownloadNotificationRequest {
    public final String downloadKeeperKey;
    public final int notification;

    public ChapterDownloadNotificationRequest(String downloadKeeperKey, int notification) {
        this.downloadKeeperKey = downloadKeeperKey;
        this.notification = notification;
    }
}
