package de.dortevo.university.mobile.languageapplication.protokol.tools;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class Bytes {
    public static final int LONG_SIZE = Long.BYTES;

    private Bytes() { }

    // Each call has its own buffer: readers and writers of several connections run at once.
    public static byte[] longToBytes(long x) throws Exception {
        final ByteBuffer buffer = ByteBuffer.allocate(LONG_SIZE);
        buffer.putLong(0, x);
        return buffer.array();
    }

    public static long bytesToLong(byte[] bytes) throws Exception {
        final ByteBuffer buffer = ByteBuffer.allocate(LONG_SIZE);
        buffer.put(bytes, 0, bytes.length);
        ((Buffer) buffer).flip();
        return buffer.getLong();
    }
}
