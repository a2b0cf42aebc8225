/*
 * Records the user's first-run privacy choices and reports the outcome through Rx subjects.
 * initialize loads the active user into a field that getPrivacyPolicyUrl later reads to pick a
 * language-specific link. Until that user arrives, the default link is returned.
 * saveCookieSettings chains the preference writes so each step runs only after the previous one
 * emits, and the chain ends with the consent record.
 */
package de.dortevo.university.mobile.languageapplication.ui.firsttimecookie

import androidx.appcompat.app.AppCompatActivity

import de.dortevo.university.mobile.languageapplication.Settings
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.management.FacebookManager
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager
import de.dortevo.university.mobile.languageapplication.management.localpreference.PrivacyPreferenceManager
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel

import io.reactivex.rxjava3.subjects.PublishSubject

import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.TimeUnit

import org.jalvavo.instancefactory.Fi

class FirstTimeCookieViewModel : BaseViewModel() {

    /**
     * Each collaborator is resolved from Fi on first access rather than when the view model is
     * constructed.
     */
    private val privacyPreferenceManager by lazy { Fi.get(PrivacyPreferenceManager::class.java) }
    private val analyticsEventManager by lazy { Fi.get(AnalyticsEventManager::class.java) }
    private val facebookManager by lazy { Fi.get(FacebookManager::class.java) }
    private val userObservable by lazy { Fi.get(UserObservable::class.java) }

    /**
     * Stays null until fetchActive emits; a fetch error leaves it null.
     */
    private var user: User? = null

    /**
     * PublishSubject does not replay, so a subscriber attached after an emission misses it.
     */
    val state = PublishSubject.create<String>()

    val next = PublishSubject.create<Class<out AppCompatActivity>>()
    val resultDone = PublishSubject.create<Boolean>()

    fun initialize() {
        subscription(userObservable.fetchActive().subscribe(
            {
                user = it
            }, {

            }
        ))
    }

    fun saveCookieSettings(hasCrashlytics: Boolean, hasAnalytics : Boolean, hasFacebook : Boolean) {
        // The order is crashlytics, then analytics, then Facebook, then consent, so setConsent
        // runs only after all three states were written.
        subscription(privacyPreferenceManager.setCrashlyticsState(hasCrashlytics)
            .flatMap {
                if(hasCrashlytics) {
                    crashlyticsManager.enable()
                } else {
                    crashlyticsManager.disable()
                }
                privacyPreferenceManager.setAnalyticsState(hasAnalytics)
            }
            .flatMap {
                if(hasAnalytics) {
                    analyticsEventManager.enable()
                } else {
                    analyticsEventManager.disable()
                }
                FirebaseMessaging.getInstance().isAutoInitEnabled = true

                privacyPreferenceManager.setFacebookState(hasFacebook)
            }
            .flatMap {
                if(hasFacebook) {
                    facebookManager.enable()
                } else {
                    facebookManager.disable()
                }
                privacyPreferenceManager.setConsent()
            }
            .delay(1, TimeUnit.SECONDS)
            .subscribe {
                // This runs one second after setConsent emits.
                state.onNext("ready")
                resultDone.onNext(true)
            })
    }

    fun getPrivacyPolicyUrl(): String {

        // Example: language "fr" with no "fr" key in the map falls back to "default"; a language
        // that is a key is used as is.
        val languageCode = if(user == null || user!!.preferences == null || !Settings.documentPrivacyPolicyUrl.containsKey(user!!.preferences.language))
        {
            "default"
        } else {
            user!!.preferences.language
        }

        // Falling back needs a "default" entry in the map, or the !! throws.
        return Settings.documentPrivacyPolicyUrl[languageCode]!!
    }

    fun acceptAllCookies() {
        saveCookieSettings(true,true,true)
    }

}
