/*
 * Classifies the device as Low or Normal resolution. It matches a lowercased "manufacturer model"
 * identifier against the regex patterns in Settings.lowResolutionDevices, and the first match
 * decides. The second constructor accepts these values directly.
 */
package de.dortevo.university.mobile.languageapplication.management;

import android.os.Build;

import de.dortevo.university.mobile.languageapplication.Settings;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceResolution {
    public enum Resolution {
        Low,
        Normal
    }

    private final String manufacturer;
    private final String model;
    private final List<String> lowResolutionDevices;

    public DeviceResolution () {
        this(
            Build.MANUFACTURER,
            Build.MODEL,
            Settings.lowResolutionDevices
        );
    }

    public DeviceResolution (final String manufacturer, final String model, final List<String> lowResolutionDevices) {
        this.manufacturer = manufacturer != null ? manufacturer.toLowerCase(Locale.ROOT) : null;
        this.model = model != null ? model.toLowerCase(Locale.ROOT) : null;
        this.lowResolutionDevices = lowResolutionDevices;
    }

    public String getIdentifier () {
        // A null manufacturer or model is formatted as the text "null", as in "acme null", so the
        // result is never null.
        return String.format("%s %s", manufacturer, model);
    }

    public Resolution getResolution () {
        return getResolution(getIdentifier());
    }

    public Resolution getResolution (final String deviceIdentifier) {
        if (deviceIdentifier == null) {
            return Resolution.Normal;
        }

        for (String pattern : lowResolutionDevices) {
            // Each pattern is lowercased and applied with find, so it may match anywhere. For
            // example, "X1" becomes "x1" and matches "acme x1 plus".
            if (Pattern.compile(pattern.toLowerCase(Locale.ROOT)).matcher(deviceIdentifier).find()) {
                return Resolution.Low;
            }
        }

        return Resolution.Normal;
    }
}
