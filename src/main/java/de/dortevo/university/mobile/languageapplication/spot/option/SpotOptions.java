/*
 * Turns a comma-separated key=value string into a map keyed by SpotOption, or wraps a map that is
 * already built. Example: " flushLocalStorage, subject=math" gives flushLocalStorage→null and
 * subject→math. A null string gives an empty map.
 */
package de.dortevo.university.mobile.languageapplication.spot.option;

import java.util.HashMap;
import java.util.Map;

public class SpotOptions {
    public final Map<SpotOption, String> map;

    public SpotOptions(final Map<SpotOption, String> map) {
        this.map = map;
    }

    public SpotOptions(final String options) {
        this.map = parse(options);
    }

    public static Map<SpotOption, String> parse(final String options) {
        Map<SpotOption, String> result = new HashMap<>();

        if (options != null) {
            String[] split = options.split(",");

            for (String option: split) {
                try {
                    // After trim, a key must equal an enum name exactly, or valueOf throws and the
                    // entry is skipped. "a=b=c" yields a null value. A bare "=" splits to an empty
                    // array and is caught as out of bounds. A later duplicate key overwrites the
                    // earlier one.
                    String[] pieces = option.split("=");

                    result.put(
                            SpotOption.valueOf(
                                    pieces[0].trim()),
                            pieces.length == 2?
                                    pieces[1].trim():
                                    null);
                } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException exception) {
                    // unknown options are skipped
                }
            }
        }

        return result;
    }
}
