package de.dortevo.university.mobile.languageapplication

import android.app.Application
import android.content.Context

import androidx.work.Configuration

import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import cat.ereza.customactivityoncrash.config.CaocConfig

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

import de.dortevo.university.mobile.languageapplication.backgroundtasks.BackgroundTaskScheduler
import de.dortevo.university.mobile.languageapplication.management.ApplicationManager
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager
import de.dortevo.university.mobile.languageapplication.management.EnvironmentManager
import de.dortevo.university.mobile.languageapplication.management.FacebookManager
import de.dortevo.university.mobile.languageapplication.management.RemoteConfig
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager
import de.dortevo.university.mobile.languageapplication.management.localpreference.PrivacyPreferenceManager
import de.dortevo.university.mobile.languageapplication.management.personalcoach.PersonalCoachManager
import de.dortevo.university.mobile.languageapplication.notification.NotificationManagerKeeper
import de.dortevo.university.mobile.languageapplication.ui.debug.crashcatch.CrashCatchActivity

import org.jalvavo.instancefactory.Fi

import timber.log.Timber

/**
 * Stores the application context (read through ApplicationContext by Fi), then does the
 * process-wide set-up that no screen does.
 */
class LanguageApplication : Application(), Configuration.Provider {

    // WorkManager starts on demand with this (its androidx.startup initializer is not run everywhere).
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()


    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext

        // Foreground/background state, followed from the activities' lifecycle.
        Fi.get(ApplicationManager::class.java).initialize(this)

        TimberUtils.configTimber()

        CaocConfig.Builder.create()
            .errorActivity(CrashCatchActivity::class.java)
            .apply()
        CustomActivityOnCrash.install(this)

        if (FirebaseApp.getApps(this).isEmpty()) {
            // No google-services file: a local app with made-up ids, so that the Firebase
            // instances exist. Nothing here reaches a real Firebase project.
            FirebaseApp.initializeApp(
                this,
                FirebaseOptions.Builder()
                    .setProjectId("local-stand-in-no-firebase-project")
                    .setApplicationId("1:000000000000:android:0000000000000000")
                    .setApiKey("local-stand-in-no-real-api-key")
                    .setGcmSenderId("000000000000")
                    .build()
            )
        }

        Fi.get(EnvironmentManager::class.java).run {
            normalizePublic()
            normalizeDebug()
        }

        Fi.get(NotificationManagerKeeper::class.java).initialize()

        // The consent screens switch these on; a stored choice is applied again at every start.
        val privacyPreferenceManager = Fi.get(PrivacyPreferenceManager::class.java)
        privacyPreferenceManager.isCrashlyticsAllowed().filter { it }
            .subscribe({ Fi.get(CrashlyticsManager::class.java).enable() }, { Timber.e(it) })
        privacyPreferenceManager.isAnalyticsAllowed().filter { it }
            .subscribe({ Fi.get(AnalyticsEventManager::class.java).enable() }, { Timber.e(it) })
        privacyPreferenceManager.isFacebookAllowed().filter { it }
            .subscribe({ Fi.get(FacebookManager::class.java).enable() }, { Timber.e(it) })

        // Queues the coach reminder for the active user (none at first start), then hands the
        // queued tasks to WorkManager. Its interval comes from remote config, so the defaults are
        // set first.
        Fi.get(RemoteConfig::class.java).initialize()
        val personalCoachManager = Fi.get(PersonalCoachManager::class.java)
        personalCoachManager.isEnabled()
            .subscribe({
                personalCoachManager.schedulePersonalCoachNotification()
                Fi.get(BackgroundTaskScheduler::class.java).processPending()
            }, { Timber.e(it) })
    }

    companion object {
        private lateinit var appContext: Context

        @JvmStatic
        fun getAppContext(): Context = appContext
    }
}
