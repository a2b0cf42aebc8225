/*
 * Holds one immutable snapshot of storage: space taken by local files, free space, and whether an
 * automatic flush should be offered.
 */
package de.dortevo.university.mobile.languageapplication.ui.mesh;

public class LocalFileUsage {
    public final long used;
    public final long free;
    public final boolean offerAutoFlush;

    public LocalFileUsage(final long used, final long free, final boolean offerAutoFlush) {
        this.used = used;
        this.free = free;
        this.offerAutoFlush = offerAutoFlush;
    }
}
