/*
 * Assigns the device a Low, Mid or High tier by matching its lowercased "manufacturer model"
 * identifier against three regex pattern lists from Settings. The lists are checked in the order
 * low, mid, high, and the first match wins, so a device listed under both low and mid is Low. A
 * null identifier, or one that matches nothing, gets High.
 */
package de.dortevo.university.mobile.languageapplication.management;

import android.os.Build;

import de.dortevo.university.mobile.languageapplication.Settings;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceTier {
    public enum Tier {
        Low,
        Mid,
        High
    }

    private final String manufacturer;
    private final String model;
    private final List<String> lowTierDevices;
    private final List<String> midTierDevices;
    private final List<String> highTierDevices;

    public DeviceTier () {
        this(
            Build.MANUFACTURER,
            Build.MODEL,
            Settings.lowTierDevices,
            Settings.midTierDevices,
            Settings.highTierDevices
        );
    }

    public DeviceTier (
        final String manufacturer,
        final String model,
        final List<String> lowTierDevices,
        final List<String> midTierDevices,
        final List<String> highTierDevices
    ) {
        this.manufacturer = manufacturer != null ? manufacturer.toLowerCase(Locale.ROOT) : null;
        this.model = model != null ? model.toLowerCase(Locale.ROOT) : null;
        this.lowTierDevices = lowTierDevices;
        this.midTierDevices = midTierDevices;
        this.highTierDevices = highTierDevices;
    }

    /**
     * A null manufacturer or model appears as the text "null".
     */
    public String getIdentifier () {
        return String.format("%s %s", manufacturer, model);
    }

    public Tier getTier () {
        return getTier(getIdentifier());
    }

    public Tier getTier (final String deviceIdentifier) {
        if (deviceIdentifier == null) {
            return Tier.High;
        }

        for (String pattern : lowTierDevices) {
            // find matches anywhere in the identifier. For example, pattern "X2" lowercased to
            // "x2" matches "acme x20 pro".
            if (Pattern.compile(pattern.toLowerCase(Locale.ROOT)).matcher(deviceIdentifier).find()) {
                return Tier.Low;
            }
        }

        for (String pattern : midTierDevices) {
            if (Pattern.compile(pattern.toLowerCase(Locale.ROOT)).matcher(deviceIdentifier).find()) {
                return Tier.Mid;
            }
        }

        // A match here returns High, the same value as the fall-through below.
        for (String pattern : highTierDevices) {
            if (Pattern.compile(pattern.toLowerCase(Locale.ROOT)).matcher(deviceIdentifier).find()) {
                return Tier.High;
            }
        }

        return Tier.High;
    }
}
