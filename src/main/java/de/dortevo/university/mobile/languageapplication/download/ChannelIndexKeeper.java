/*
 * Hands out increasing int indices from one shared static counter, and reset sets it back to zero.
 */
package de.dortevo.university.mobile.languageapplication.download;

public final class ChannelIndexKeeper {


    private static int index = 0;


    private ChannelIndexKeeper() {
        super();
    }


    public static void reset() {
        index = 0;
    }

    public static int get() {
        return index++;
    }


}
