/*
 * Mutable public holder for two int counters and a float progress value; any field can change
 * after construction.
 */
package de.dortevo.university.mobile.languageapplication.ui.publishable;

public class DownloadStatus {

    public int total;
    public int current;
    public float progress;

    public DownloadStatus(int total, int current, float progress) {
        this.total = total;
        this.current = current;
        this.progress = progress;
    }
}
