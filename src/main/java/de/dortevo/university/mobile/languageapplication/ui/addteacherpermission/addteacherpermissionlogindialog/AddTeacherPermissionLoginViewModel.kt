/*
 * Turns a login tap into three emissions on publish subjects that the dialog fragment subscribes
 * to: the extras for the next screen, the sign-in activity class and a "redirect" state.
 */
package de.dortevo.university.mobile.languageapplication.ui.addteacherpermission.addteacherpermissionlogindialog

import androidx.appcompat.app.AppCompatActivity
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.signin.SignInActivity
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.Serializable

class AddTeacherPermissionLoginViewModel : BaseViewModel() {

    /**
     * Set by initialize; calling onLoginClicked first throws because this lateinit field is still
     * unset.
     */
    private lateinit var code: String

    val state: PublishSubject<String> = PublishSubject.create<String>()
    val next: PublishSubject<Class<out AppCompatActivity>> =
        PublishSubject.create<Class<out AppCompatActivity>>()

    val teacherPermissionProgress: PublishSubject<Boolean> = PublishSubject.create()

    val redirectParameters: PublishSubject<Map<String, Serializable>> = PublishSubject.create()

    fun initialize(codeToProcess: String) {
        this.code = codeToProcess
    }

    /**
     * Emission order matters: parameters and target class reach the fragment's direct
     * subscriptions before "redirect" triggers the switch that reads them.
     */
    fun onLoginClicked() {
        redirectParameters.onNext(
            mapOf(
                "qrCodeAddTeacherPermission" to code
            )
        )
        next.onNext(
            SignInActivity::class.java
        )
        state.onNext(
            "redirect"
        )
    }
}
