/*
 * Backs the settings screen by pushing displayed values and navigation requests onto
 * PublishSubjects that the view observes. initialize runs three lookups in a chain: the active
 * user, then all languages, then all subjects. Values that a later stage needs are parked in
 * AtomicReferences along the way. Each open method pushes its destination (an activity class or a
 * fragment tag) and its redirect parameters before it emits state, so state always arrives last.
 * The local CDN and special settings flags are read from, or written straight to, their preference
 * managers.
 */
package de.dortevo.university.mobile.languageapplication.ui.settings

import android.os.Build

import androidx.appcompat.app.AppCompatActivity

import de.dortevo.university.mobile.languageapplication.data.entity.Language
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.data.tools.Users
import de.dortevo.university.mobile.languageapplication.management.SessionDataKeeperManager
import de.dortevo.university.mobile.languageapplication.management.localpreference.LocalPreferenceManager
import de.dortevo.university.mobile.languageapplication.management.localpreference.SpecialSettingsPreferenceManager
import de.dortevo.university.mobile.languageapplication.observable.language.LanguageObservable
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServerInstance
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.subjectselect.SubjectSelectActivity

import io.reactivex.rxjava3.subjects.PublishSubject

import java.io.Serializable
import java.util.concurrent.atomic.AtomicReference

import org.jalvavo.instancefactory.Fi

class SettingsViewModel : BaseViewModel() {

    private val userObservable: UserObservable by lazy { Fi.get(UserObservable::class.java) }
    private val languageObservable: LanguageObservable by lazy { Fi.get(LanguageObservable::class.java) }
    val subjectObservable: SubjectObservable by lazy { Fi.get(SubjectObservable::class.java) }
    private val specialSettingsPreferenceManager: SpecialSettingsPreferenceManager by lazy { Fi.get(SpecialSettingsPreferenceManager::class.java) }
    private val localPreferenceManager: LocalPreferenceManager by lazy { Fi.get(LocalPreferenceManager::class.java) }
    private val sessionDataKeeperManager: SessionDataKeeperManager by lazy { Fi.get(SessionDataKeeperManager::class.java) }

    /**
     * PublishSubjects keep no value, so a view that subscribes after initialize has emitted misses
     * these values and should subscribe before calling it.
     */
    val appLanguage = PublishSubject.create<String>()
    val courseLanguage = PublishSubject.create<String>()
    val next = PublishSubject.create<Class<out AppCompatActivity>>()
    val nextFragmentTag = PublishSubject.create<String>()
    val redirectParameters = PublishSubject.create<Map<String, Serializable>>()
    val state = PublishSubject.create<String>()
    val isTeacher = PublishSubject.create<Boolean>()
    val isShowLocalCDN = PublishSubject.create<Boolean>()

    val disableServerWarningDialog = PublishSubject.create<Boolean>()

    /**
     * Returns false when no server instance has been set, so getInstance is reached only after
     * isSet returns true.
     */
    private fun isSpotServerRunning(): Boolean {
        return if (SpotHttpServerInstance.isSet()) {
            SpotHttpServerInstance.getInstance().isRunning
        } else {
            false
        }
    }

    fun initialize() {
        // Each flatMap stage receives only the previous stage's result, so these references carry
        // values forward. For example, the subject id read from the user is used only in the final
        // subscriber.
        val languageReference = AtomicReference<List<Language>>()
        val subjectIdReference = AtomicReference<Long?>()
        val appLanguageCodeReference = AtomicReference<String?>()

        subscription(
            userObservable.fetchActive()
                .flatMap {
                    isTeacher.onNext(Users.isTeacher(it))
                    // While the spot client is connected, the session's forced application
                    // language is used instead of the user's stored preference.
                    if (spotClient.isConnected) {
                        appLanguageCodeReference.set(sessionDataKeeperManager.forcedApplicationLanguage)
                    } else {
                        appLanguageCodeReference.set(it.preferences.language)
                    }
                    isShowLocalCDN.onNext(isShowLocalCdn())
                    subjectIdReference.set(it.preferences.subjectId)
                    languageObservable.fetchAll()
                }.flatMap { languageList ->
                    languageReference.set(languageList)
                    // If no language's code equals the stored code, appLanguage emits nothing and
                    // the view keeps whatever it showed before.
                    val appLanguage =
                        languageList.firstOrNull { it.code == appLanguageCodeReference.get() }
                    appLanguage?.let {
                        this.appLanguage.onNext(appLanguage.transcription)
                    }
                    subjectObservable.fetchAll()
                }.subscribe({ subjectList ->
                    val subject = subjectList.firstOrNull { subjectIdReference.get() == it.id }
                    val courseLanguage = subject?.language?.let {
                        Languages.getPredefinedContentLanguage(it)
                    }
                    courseLanguage?.let {
                        this.courseLanguage.onNext(courseLanguage.name.toString())
                    }
                }, { error -> error.printStackTrace() })
        )
    }

    fun isSpecialSettingsActive(): Boolean {
        return specialSettingsPreferenceManager.isSpecialSettingsActive()
    }

    fun openCourseLanguage() {
        // SubjectSelectActivity is given showBack set to true, and state "navigate" tells the view
        // to start an activity.
        next.onNext(SubjectSelectActivity::class.java)
        redirectParameters.onNext(mapOf("showBack" to true))
        state.onNext("navigate")
    }

    fun openAppLanguage() {
        // While the spot server runs, the language sheet is not offered and only the warning
        // dialog flag is emitted.
        if (isSpotServerRunning()) {
            disableServerWarningDialog.onNext(true)
        } else {
            // Unlike the activity routes, this one emits a fragment tag and state
            // "navigate_fragment", with nonInteractive set to false.
            nextFragmentTag.onNext("LanguageBottomSheet")
            redirectParameters.onNext(mapOf("nonInteractive" to false))
            state.onNext("navigate_fragment")
        }
    }

    fun openAdvancedSettings() {
        next.onNext(AdvancedSettingsActivity::class.java)
        redirectParameters.onNext(mapOf("fromSettings" to true))
        state.onNext("navigate")
    }

    fun isLocalCdnActive(): Boolean {
        return localPreferenceManager.isLocalCdnActive()
    }

    fun setLocalCdnActive(isActive: Boolean) {
        localPreferenceManager.setLocalCdnActive(isActive)
    }

    private fun isShowLocalCdn(): Boolean {
        // The local CDN option is shown only on an Ethernet connection or when the device looks
        // like an emulator.
        return networkManager.isEthernet() || isEmulator()
    }

    private fun isEmulator(): Boolean {
        // Build properties are tested in order and the first match returns true. For example,
        // HARDWARE containing "ranchu" returns at the fifth test without reading MODEL or PRODUCT.
        // A real device usually matches none of them and falls through to false.
        return when {
            Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") -> true
            Build.FINGERPRINT.startsWith("generic") -> true
            Build.FINGERPRINT.startsWith("unknown") -> true
            Build.HARDWARE.contains("goldfish") -> true
            Build.HARDWARE.contains("ranchu") -> true
            Build.MODEL.contains("google_sdk") -> true
            Build.MODEL.contains("Emulator") -> true
            Build.MODEL.contains("Android SDK built for x86") -> true
            Build.MANUFACTURER.contains("Genymotion") -> true
            Build.PRODUCT.contains("sdk_google") -> true
            Build.PRODUCT.contains("google_sdk") -> true
            Build.PRODUCT.contains("sdk") -> true
            Build.PRODUCT.contains("sdk_x86") -> true
            Build.PRODUCT.contains("sdk_gphone64_arm64") -> true
            Build.PRODUCT.contains("vbox86p") -> true
            Build.PRODUCT.contains("emulator") -> true
            Build.PRODUCT.contains("simulator") -> true
            else -> false
        }
    }
}
