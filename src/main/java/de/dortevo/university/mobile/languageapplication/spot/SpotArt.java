package de.dortevo.university.mobile.languageapplication.spot;

import java.util.Arrays;
import java.util.List;

/**
 * The small text logos that the classroom server's homepage picks from at random.
 */
public final class SpotArt {
    public static final List<String> logos = Arrays.asList(
        "(( o ))",
        "[ Languages ]",
        "<o> classroom <o>");

    private SpotArt() {
    }
}
