package de.dortevo.university.mobile.languageapplication.protokol.tools;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class Bytes {
    public static final int LONG_SIZE = Long.BYTES;

    /**
     * Shared by both methods, so calls must not overlap. longToBytes returns this buffer's array,
     * which later calls overwrite.
     */
    private static final ByteBuffer buffer = ByteBuffer.allocate(LONG_SIZE);

    private Bytes() { }

    public static byte[] longToBytes(long x) throws Exception {
        ((Buffer) buffer).clear();
        buffer.putLong(0, x);
        return buffer.array();
    }

    public static long bytesToLong(byte[] bytes) throws Exception {
        ((Buffer) buffer).clear();
        buffer.put(bytes, 0, bytes.length);
        ((Buffer) buffer).flip();
        return buffer.getLong();
    }
}
