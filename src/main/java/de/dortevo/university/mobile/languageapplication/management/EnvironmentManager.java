/*
 * Stores environment and debug switches in the default SharedPreferences and copies them into
 * static Settings fields. normalizePublic loads the hidden-debug-menu and local-CDN flags into
 * Settings. normalizeDebug picks the API root endpoint for the stored environment. Each setter
 * commits synchronously, so a read right after it sees the new value.
 */
package de.dortevo.university.mobile.languageapplication.management;

import android.content.Context;

import androidx.preference.PreferenceManager;

import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;

import org.jalvavo.instancefactory.Fi;
import org.jalvavo.instancefactory.InstanceFactory;

public class EnvironmentManager {
    private final Context context;

    public EnvironmentManager (final Context context) {
        this.context = context;
    }

    public EnvironmentManager () {
        this(
            Fi.get(ApplicationContext.class)
        );
    }

    public void normalizePublic () {
        normalizeHiddenDebug();
        normalizeDebugModeLocalCdnForced();
    }

    public void normalizeDebug () {
        normalizeRootApiEndpoint();
    }

    public void normalizeHiddenDebug () {
        Settings.hiddenDebugMenu = getHiddenDebugMenu();
    }

    public void normalizeRootApiEndpoint () {
        String environment = getEnvironment();

        // An unset or unknown environment falls back to the "default" entry. For example, with
        // nothing stored, the endpoint becomes rootApiEndpoints.get("default").
        if (environment != null && Settings.rootApiEndpoints.containsKey(environment)) {
            Settings.rootApiEndpoint = Settings.rootApiEndpoints.get(environment);
        } else {
            Settings.rootApiEndpoint = Settings.rootApiEndpoints.get("default");
        }
    }

    public void normalizeDebugModeLocalCdnForced () {
        Settings.debugModeLocalCdnForced = getDebugModeLocalCdnForced();
    }

    /**
     * After the synchronous commit, this deletes the local database and clears InstanceFactory.
     * Settings.rootApiEndpoint stays unchanged until normalizeRootApiEndpoint runs.
     */
    public void setEnvironment (final String value) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString("environment", value)
                .commit()
        ;

        ApplicationDatabase.deleteDatabase("application.db");

        InstanceFactory.clear();
    }

    /**
     * Returns null when no environment has ever been stored.
     */
    public String getEnvironment () {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("environment", null);
    }

    public void setHiddenDebugMenu (final boolean value) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("hiddenDebugMenu", value)
                .commit()
        ;
    }

    public boolean getHiddenDebugMenu () {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("hiddenDebugMenu", false);
    }

    public void setDebugModeLocalCdnForced (final boolean value) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("debugModeLocalCdnForced", value)
                .commit()
        ;
    }

    public boolean getDebugModeLocalCdnForced () {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("debugModeLocalCdnForced", false);
    }

    /**
     * Stored under ck_mode_editor. No normalize method here copies this flag into Settings.
     */
    public void setConsumerKitEditorMode (final boolean value) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("ck_mode_editor", value)
                .commit()
        ;
    }

    public boolean getConsumerKitEditorMode () {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("ck_mode_editor", false);
    }
}
