/*
 * Allocates new zero-filled byte arrays of the default size, an exact size, one long, or the bytes
 * still left of a transfer.
 */
package de.dortevo.university.mobile.languageapplication.protokol.tools;

import de.dortevo.university.mobile.languageapplication.protokol.Constants;

public final class Buffers {
    private Buffers() { }

    public static byte[] getEmptyBuffer() {
        return new byte[Constants.BUFFER_SIZE];
    }

    public static byte[] getEmptyBuffer(int size) {
        return new byte[size];
    }

    /**
     * A remainder at or above BUFFER_SIZE gets a full chunk, and a smaller one gets exactly that
     * many bytes; for example, total 100 and current 95 give a 5-byte array.
     */
    public static byte[] getEmptyBuffer(long current, long total) {
        final long diff = total - current;

        if (diff >= Constants.BUFFER_SIZE) {
            return getEmptyBuffer();
        } else {
            return getEmptyBuffer((int) diff);
        }
    }

    public static byte[] getEmptyLongBuffer() {
        return getEmptyBuffer(Long.BYTES);
    }
}
