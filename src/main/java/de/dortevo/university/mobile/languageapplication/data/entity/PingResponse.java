/*
 * Immutable pair of a time value and an integer quality, stored exactly as passed.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

@SuppressWarnings("unused")
public class PingResponse implements DataEntity {

    public final long time;

    public final int quality;

    public PingResponse(final long time, final int quality) {
        this.time = time;
        this.quality = quality;
    }
}
