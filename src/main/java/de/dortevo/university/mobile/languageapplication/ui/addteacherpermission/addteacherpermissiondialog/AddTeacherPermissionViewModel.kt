/*
 * Redeems a teacher-permission code for the dialog screen and reports the outcome to the view
 * through four PublishSubjects. initialize must run first to store the code and the
 * error-navigation flag. A click runs a single Rx chain: activate the code through the login
 * service, record an access log entry, apply the user's language, queue follow-up messages and
 * analytics, and switch on teacher mode. The progress flag is set before the chain and cleared in
 * either outcome, and then the navigation values are emitted. PublishSubjects do not replay, so
 * the view must subscribe before the click.
 */
package de.dortevo.university.mobile.languageapplication.ui.addteacherpermission.addteacherpermissiondialog

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.entity.UserLog
import de.dortevo.university.mobile.languageapplication.management.LocaleManager
import de.dortevo.university.mobile.languageapplication.management.MainEntryManager
import de.dortevo.university.mobile.languageapplication.management.TeacherManager
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager
import de.dortevo.university.mobile.languageapplication.observable.userlog.UserLogObservable
import de.dortevo.university.mobile.languageapplication.services.LoginService
import de.dortevo.university.mobile.languageapplication.tools.lazyWeakContext
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.addteacherpermission.error.AddTeacherPermissionErrorActivity

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.subjects.PublishSubject

import java.lang.ref.WeakReference
import java.util.Date

import org.jalvavo.instancefactory.Fi

class AddTeacherPermissionViewModel : BaseViewModel() {

    /**
     * Only read on failure, where it picks "redirect" (true) or "navigate" (false) as the state.
     */
    private var finishActivityOnComplete: Boolean = false
    /**
     * Must be set by initialize before a click, because Maybe.just(code) reads it at once when the
     * chain is built and throws if it is unset.
     */
    private lateinit var code: String

    private val loginService by lazy { Fi.get(LoginService::class.java) }
    internal val userLogObservable by lazy { Fi.get(UserLogObservable::class.java) }
    private val localeManager by lazy { Fi.get(LocaleManager::class.java) }
    private val analyticsEventManager by lazy { Fi.get(AnalyticsEventManager::class.java) }
    private val teacherManager by lazy { Fi.get(TeacherManager::class.java) }
    private val mainEntryManager by lazy { Fi.get(MainEntryManager::class.java) }
    private val context: WeakReference<Context> by lazyWeakContext()

    /**
     * Tells the view how to navigate: "cleanRedirect" after success, "redirect" or "navigate"
     * after failure.
     */
    val state: PublishSubject<String> = PublishSubject.create()
    val next: PublishSubject<Class<out AppCompatActivity>> = PublishSubject.create()
    val redirectParameters: PublishSubject<Bundle> = PublishSubject.create()
    val teacherPermissionProgress: PublishSubject<Boolean> = PublishSubject.create()

    fun initialize(codeToProcess: String, finishActivityOnComplete: Boolean) {
        this.code = codeToProcess
        this.finishActivityOnComplete = finishActivityOnComplete
    }

    fun onAddTeacherPermissionClicked() {
        // Both callbacks clear the flag before navigating, so the progress indicator is hidden
        // whether activation succeeds or fails.
        teacherPermissionProgress.onNext(true)
        subscription(activateTeacher().subscribe({
            teacherPermissionProgress.onNext(false)
            goToMainActivity()
        }, {
            teacherPermissionProgress.onNext(false)
            goToErrorActivity()
        }))
    }

    private fun activateTeacher(): Maybe<Boolean> {
        // Logging is best effort: onErrorReturnItem swallows any error from the log calls and map
        // restores the user, so only errors from activation itself or the final step reach the
        // error callback.
        return Maybe.just(code)
                .flatMap { codeToProcess -> loginService.activateTeacher(codeToProcess) }
                .flatMap { user ->
                    return@flatMap userLogObservable.logOnly(user.userId, if (networkManager.isOnline) "ACCESS_ONLINE" else "ACCESS_OFFLINE", null)
                            .flatMap { userLogObservable.logFor(user.userId, "ACCESS_ONLINE") }
                            .flatMap {
                                // warn when the last online access is about half a year old
                                if (!it.isEmpty && Date().time - it.updatedAt.time >= 15778800000L) {
                                    // Only a non-empty log whose updatedAt is older than the
                                    // threshold queues this message; an empty log is skipped.
                                    messageCenter.user.queue(3)
                                }
                                Maybe.just(it)
                            }
                            .onErrorReturnItem(UserLog.empty())
                            .map { user }
                }
                .flatMap { user ->
                    localeManager.setLocale(context.get(), getLanguage(user))
                    // Runs after the locale is set, and before the teacher mode is enabled.
                    analyticsEventManager.addToQueue(AnalyticsEventManager.AnalyticEvent.SignInEvent())
                    messageCenter.user.queue(2)
                    teacherManager.setTeacherMode(user)
                    return@flatMap Maybe.just(true)
                }
    }

    /**
     * Returns "en" when preferences are null, the language is null, or the language is empty;
     * otherwise it returns the stored language.
     */
    private fun getLanguage(user: User): String {
        if (user.preferences != null && user.preferences?.language != null && user.preferences?.language?.isNotEmpty() == true) {
            return user.preferences?.language!!
        } else {
            return "en"
        }
    }

    private fun goToMainActivity() {
        // The bundle is emitted before the target class and the state, so an observer already
        // holds the parameters when "cleanRedirect" arrives.
        redirectParameters.onNext(ensureConditionalRedirectBundleParameters())

        next.onNext(mainEntryManager.getMainActivity())
        state.onNext("cleanRedirect")
    }

    private fun goToErrorActivity() {
        // The error screen is chosen for any error from activation or the final step of the chain.
        next.onNext(AddTeacherPermissionErrorActivity::class.java)

        if (finishActivityOnComplete) {
            state.onNext("redirect")
        } else {
            state.onNext("navigate")
        }
    }

    private fun ensureConditionalRedirectBundleParameters(): Bundle {
        return Bundle().apply {
            // The main activity gets the code that was processed under this key.
            putString("qrCodeAddTeacherPermission", code)
        }
    }
}
