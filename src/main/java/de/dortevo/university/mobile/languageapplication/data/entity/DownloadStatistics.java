/*
 * Immutable trio of float values for a download: size, time and speed, stored as given.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

public class DownloadStatistics {
    public final float size;
    public final float time;
    public final float speed;

    public DownloadStatistics(float size, float time, float speed) {
        this.size = size;
        this.time = time;
        this.speed = speed;
    }
}
