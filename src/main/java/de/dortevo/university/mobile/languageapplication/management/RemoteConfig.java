/*
 * Reads feature flags and device lists from Firebase Remote Config. initialize applies the fetch
 * interval and bundled defaults and starts a fetch. Each getter then reads the singleton's
 * currently active values, so the getters return defaults until a fetch has been activated. delete
 * resets the local values and removes the Firebase installation. Device lists are stored as JSON
 * string arrays and parsed with Gson, with an empty list as the fallback.
 */
package de.dortevo.university.mobile.languageapplication.management;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.rafter.Rafter;

import java.util.Collections;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class RemoteConfig
{
    /**
     * Key of a string setting; the next three constants are values rather than keys, and ASK_USER
     * is also returned when the local override is on.
     */
    public static final String UI_LANGUAGE_PICKER = "ui_language_picker";
    public static final String CONTENT_UI_LANGUAGE = "CONTENT";
    public static final String ASK_USER_UI_LANGUAGE = "ASK_USER";
    public static final String DEVICE_UI_LANGUAGE = "DEVICE";

    /**
     * Keys read by the AI coach getters below.
     */
    public static final String AI_PERSONAL_COACH = "ai_personal_coach";
    public static final String AI_PERSONAL_COACH_ANONYMOUS_USER_ENABLED = "ai_personal_coach_anonymous_user_enabled";
    public static final String AI_PERSONAL_COACH_NOTIFICATIONS_INTERVAL = "ai_personal_coach_notifications_interval";

    /**
     * Keys for the boolean flags and the JSON device lists read below.
     */
    public static final String FORCE_CONSUMER_KIT_WRAPPER = "force_consumer_kit_wrapper";
    public static final String LANGUAGE_GLOBE_VISIBILITY = "language_globe_visibility";
    public static final String NO_MOUNTAIN_DEVICES = "no_mountain_devices";
    public static final String SHOW_SPANISH_MEXICO = "show_spanish_mexico";
    public static final String NO_LOCAL_CDN_DEVICES = "no_local_cdn_devices";

    private CrashlyticsManager crashlyticsManager;

    public RemoteConfig()
    {
        this(Fi.get(CrashlyticsManager.class));
    }

    public RemoteConfig(CrashlyticsManager crashlyticsManager)
    {
        this.crashlyticsManager = crashlyticsManager;
    }

    /**
     * The minimum fetch interval of 10800 seconds is three hours, so fetches within that window
     * reuse cached values. The method returns without waiting for fetchAndActivate to finish.
     */
    public void initialize()
    {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                                                        .setMinimumFetchIntervalInSeconds(10800)
                                                        .build());
        firebaseRemoteConfig.setDefaultsAsync(R.xml.firebase_remote_config_defaults);
        firebaseRemoteConfig.fetchAndActivate();
    }

    /**
     * Both operations run asynchronously and the method returns before either finishes; only the
     * outcome of the installation deletion is logged.
     */
    public void delete()
    {
        FirebaseRemoteConfig.getInstance().reset();
        FirebaseInstallations.getInstance().delete().addOnCompleteListener((task) -> {
            if (task.isSuccessful())
            {
                Rafter.I("RemoteConfig", "delete", "Installation deleted");
            }
            else
            {
                Rafter.E("RemoteConfig", "delete", "Unable to delete Installation");
            }
        });
    }

    public boolean forceConsumerKitWrapper()
    {
        return FirebaseRemoteConfig.getInstance().getBoolean(FORCE_CONSUMER_KIT_WRAPPER);
    }

    public boolean languageGlobeVisibility()
    {
        return FirebaseRemoteConfig.getInstance().getBoolean(LANGUAGE_GLOBE_VISIBILITY);
    }

    /**
     * The local Settings flag takes precedence over the remote value. Otherwise the remote string
     * is returned without checking it against the constants, and it is empty when neither the
     * remote side nor the defaults set the key.
     */
    public String uiLanguagePicker()
    {
        if (Settings.forceUiLanguagePicker)
        {
            return ASK_USER_UI_LANGUAGE;
        }
        else
        {
            return FirebaseRemoteConfig.getInstance().getString(UI_LANGUAGE_PICKER);
        }
    }

    /**
     * Expects a JSON array such as ["A","B"]. An empty remote string makes Gson return null, which
     * becomes an empty list. Malformed JSON is logged to Crashlytics and also yields an empty
     * list, so callers never receive null.
     */
    public List<String> noMountainDeviceModels()
    {
        try
        {
            String models = FirebaseRemoteConfig.getInstance().getString(NO_MOUNTAIN_DEVICES);

            TypeToken<List<String>> collectionType = new TypeToken<List<String>>()
            {
            };

            List<String> result = Fi.get(Gson.class).fromJson(models, collectionType.getType());
            return result != null ? result : Collections.emptyList();
        }
        catch (Exception ex)
        {
            // Final safety: avoid breaking code when the json might be bad.
            crashlyticsManager.logException(ex,"RemoteConfig - noMountainDeviceModels - Unable to parse " + NO_MOUNTAIN_DEVICES +
                                            " JSON array");
            return Collections.emptyList();
        }
    }

    public boolean showSpanishMexico()
    {
        return FirebaseRemoteConfig.getInstance().getBoolean(SHOW_SPANISH_MEXICO);
    }

    public boolean hasAiPersonalCoach()
    {
        return FirebaseRemoteConfig.getInstance().getBoolean(AI_PERSONAL_COACH);
    }

    public boolean isAnonymousAIEnabled()
    {
        return FirebaseRemoteConfig.getInstance().getBoolean(AI_PERSONAL_COACH_ANONYMOUS_USER_ENABLED);
    }

    /**
     * Boxed from getLong, which yields 0 when the key has no value.
     */
    public Long getAiNotificationsInterval()
    {
        return FirebaseRemoteConfig.getInstance().getLong(AI_PERSONAL_COACH_NOTIFICATIONS_INTERVAL);
    }

    /**
     * Parses the list and falls back in the same way as noMountainDeviceModels, but for a
     * different key.
     */
    public List<String> noLocalCdnDevices()
    {
        try
        {
            String models = FirebaseRemoteConfig.getInstance().getString(NO_LOCAL_CDN_DEVICES);

            TypeToken<List<String>> collectionType = new TypeToken<List<String>>()
            {
            };

            List<String> result = Fi.get(Gson.class).fromJson(models, collectionType.getType());
            return result != null ? result : Collections.emptyList();
        }
        catch (Exception ex)
        {
            // Final safety: avoid breaking code when the json might be bad.
            crashlyticsManager.logException(ex,"RemoteConfig - " +NO_LOCAL_CDN_DEVICES +" - Unable to parse " + NO_LOCAL_CDN_DEVICES +
                    " JSON array");
            return Collections.emptyList();
        }
    }
}
