/*
 * Takes an authentication key delivered as a String, stores it on the profile activity, shows the
 * loading indicator and starts QR code generation from the key and the activity's thumbnail
 * bitmap.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.app.Activity
import android.view.View
import de.dortevo.university.mobile.languageapplication.ui.util.SubscribeUiThreadErrorConsumer
import de.dortevo.university.mobile.qrcode.QrCodeUtil
import java.lang.ref.WeakReference

class UserProfileAuthKeyRunnable(private val value: Any,
                                 private val profileActivity: UserProfileActivity): Runnable {
    override fun run() {
        (value as String).also {
            profileActivity.authenticationKey = it
            // The indicator is made visible before generation starts; if generation fails, the
            // error consumer is given HideLoadingOnError for the same activity.
            profileActivity.ui.loading.visibility = View.VISIBLE
            // One weak reference is shared by both the success consumer and the error consumer.
            val reference = WeakReference<Activity>(profileActivity)
            // The result goes to QrCodeConsumer and errors to the UI-thread error
            // consumer; the disposable is handed to subscription.
            profileActivity.subscription(
                    QrCodeUtil.generateQrCode(it, profileActivity.thumbnailBitmap, "high", 0)
                            .subscribe(QrCodeConsumer(reference,
                                                                  profileActivity),
                                       SubscribeUiThreadErrorConsumer(reference,
                                                                      HideLoadingOnError(
                                                                              profileActivity)
                                                                     )
                                      ))
        }
    }
}
