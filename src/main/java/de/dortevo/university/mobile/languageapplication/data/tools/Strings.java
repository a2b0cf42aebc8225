/*
 * Provides two string helpers: random codes drawn from a 62-character alphabet using one shared
 * SecureRandom, and reading a whole InputStream into a UTF-8 string.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;

public class Strings {
    private static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom secureRandom = new SecureRandom();

    private Strings() {
    }

    /**
     * Each character is picked on its own and uniformly. A length of 0 gives an empty string, and
     * a negative length throws from the StringBuilder constructor.
     */
    public static String random(final int length) {
        final StringBuilder sb = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            sb.append(AB.charAt(secureRandom.nextInt(AB.length())));
        }
        return sb.toString();
    }

    /**
     * Reads 8 KB chunks until read returns -1, then decodes all bytes at once as UTF-8, so
     * multibyte characters split across chunks stay whole. Any failure, a null stream included,
     * returns null, and the stream is left open for the caller to close.
     */
    public static String inputStreamToString(final InputStream is) {
        try {
            final ByteArrayOutputStream byteArrOutputStream = new ByteArrayOutputStream();

            int bufferSize;
            final byte[] buffer = new byte[8192];
            while (true) {
                bufferSize = is.read(buffer);
                if (bufferSize == -1) {
                    break;
                } else {
                    byteArrOutputStream.write(buffer, 0, bufferSize);
                }
            }
            return byteArrOutputStream.toString("UTF-8");
        } catch (Throwable ex) {
            return null;
        }
    }
}
