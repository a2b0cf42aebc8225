/*
 * Answers feature and option queries on a SpotClientConfiguration by parsing its stored features
 * or options through Features.parse and SpotOptions.parse. Nothing is cached, so each query parses
 * again, and conf must be non-null.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.SpotClientConfiguration;
import de.dortevo.university.mobile.languageapplication.feature.Feature;
import de.dortevo.university.mobile.languageapplication.feature.Features;
import de.dortevo.university.mobile.languageapplication.spot.option.SpotOption;
import de.dortevo.university.mobile.languageapplication.spot.option.SpotOptions;

import java.util.Map;

public class SpotClientConfigurations {
    /**
     * getOption returns this for an option that is present but has no value.
     */
    public static final String OPTION_SET_WITHOUT_VALUE = "on";

    private SpotClientConfigurations() {
    }

    public static boolean hasFeature(final SpotClientConfiguration conf, final Feature feature) {
        return Features.parse(conf.features).contains(feature);
    }

    public static boolean hasOption(final SpotClientConfiguration conf, final SpotOption option) {
        return SpotOptions.parse(conf.options).containsKey(option);
    }

    /**
     * There are three outcomes: the stored value, OPTION_SET_WITHOUT_VALUE when the key is present
     * but mapped to null, and null when the key is absent. So a null result here always means the
     * option is absent.
     */
    public static String getOption(final SpotClientConfiguration conf, final SpotOption option) {
        final Map<SpotOption, String> options = SpotOptions.parse(conf.options);

        if (options.containsKey(option)) {
            final String value = options.get(option);

            if (value != null) {
                return value;
            } else {
                return OPTION_SET_WITHOUT_VALUE;
            }
        } else {
            return null;
        }
    }
}
