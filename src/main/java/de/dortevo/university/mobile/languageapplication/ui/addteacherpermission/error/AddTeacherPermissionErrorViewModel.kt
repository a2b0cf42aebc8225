/*
 * Publishes, for the error activity, the class to open and the extras for it, and turns a button
 * press into a request to open the QR code scanner.
 */
package de.dortevo.university.mobile.languageapplication.ui.addteacherpermission.error

import androidx.appcompat.app.AppCompatActivity
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.Serializable

class AddTeacherPermissionErrorViewModel : BaseViewModel() {

    val redirectParameters: PublishSubject<Map<String, Serializable>> = PublishSubject.create()
    val next: PublishSubject<Class<out AppCompatActivity>> = PublishSubject.create()
    val state: PublishSubject<String> = PublishSubject.create()

    /**
     * Emits the target class before the "redirect" state, because the activity reads its cached
     * class when that state arrives.
     */
    fun openQrCodeActivity() {
        next.onNext(QrCodeScanActivity::class.java)
        state.onNext("redirect")
    }
}
