package de.dortevo.university.mobile.languageapplication;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Application-wide switches and addresses. The mutable fields are set at run time (by
 * EnvironmentManager and the debug menus); the others are fixed for a build.
 */
public class Settings {
    // Set at run time.
    public static boolean hiddenDebugMenu = false;
    public static boolean debugModeLocalCdnForced = false;
    /**
     * "native", "wrapper", or null to let the content decide.
     */
    public static String debugModeConsumerKitMode = null;
    public static boolean debugModeExperimentalConsumerKitMode = false;
    public static String consumerKitRandomSeed = null;
    /**
     * Chosen from rootApiEndpoints by EnvironmentManager.normalizeRootApiEndpoint().
     */
    public static String rootApiEndpoint = "https://api.languages.example";

    /**
     * Root of the backend per environment. "default" is used when no (or an unknown) environment
     * is stored; the other keys are the environments the debug menu offers.
     */
    public static final Map<String, String> rootApiEndpoints = new HashMap<String, String>() {{
        put("default", "https://api.languages.example");
        put("production", "https://api.languages.example");
        put("testing", "https://api.testing.languages.example");
        put("staging", "https://api.staging.languages.example");
        put("development", "https://api.development.languages.example");
    }};

    /**
     * Privacy policy per language code; "default" for the others.
     */
    public static final Map<String, String> documentPrivacyPolicyUrl = new HashMap<String, String>() {{
        put("default", "https://languages.example/legal/privacy");
        put("en", "https://languages.example/legal/privacy");
        put("de", "https://languages.example/de/legal/privacy");
    }};

    public static final String consumerKitInitOptions = null;
    public static final String consumerKitLatestVersionUrl = "https://cdn.languages.example/consumer-kit/latest-version";

    // Devices as "manufacturer model", lower case; none listed.
    public static final List<String> lowTierDevices = Collections.emptyList();
    public static final List<String> midTierDevices = Collections.emptyList();
    public static final List<String> highTierDevices = Collections.emptyList();
    public static final List<String> lowResolutionDevices = Collections.emptyList();
    /**
     * Screens with a density strictly below this count as low resolution.
     */
    public static final int lowResolutionDpi = 160;

    // Milliseconds between pings of the classroom server, while connected and while not.
    public static final long spotNetworkPingInterval = 5000;
    public static final long spotNetworkPingIntervalDisconnected = 2000;

    public static final boolean discoverContentZipSize = true;
    public static final boolean personalCoachEnabled = true;
    public static final boolean forceConsumerKitWrapper = false;
    public static final boolean forceConsumerKitWrapperOfflineBundleUsage = false;
    public static final boolean forceConsumerKitWrapperNoOfflineBundleUsage = false;
    public static final boolean forceUiLanguagePicker = false;
    public static final boolean enableCrashlytics = true;
    public static final boolean enableFacebookInDebug = false;
    public static final boolean disableSplashscreenConsentSet = false;
    public static final boolean disableRaoExceptionReporting = false;
    public static final boolean disableFaoExceptionReporting = false;
    public static final boolean debugPersonalCoachNotification = false;
    public static final boolean shouldShowNotificationRunTimePermission = true;
    public static final boolean isUserFeedbackManagerEnabled = true;
    public static final boolean UI_TEST = false;

    /**
     * Languages the personal coach does not speak.
     */
    public static final Collection<String> personalCoachLanguageNotSupported = Arrays.asList();

    /**
     * The link sent in password-recovery e-mails; the backend appends the code. GoToPasswordRecovery
     * reads it back as "/recovery/code=...", on the host of the splash screen's link filter.
     */
    public static String passwordRecoveryDeepLink () {
        return "https://" + LanguageApplication.getAppContext().getString(R.string.web_host_name) + "/recovery/code=";
    }
}
