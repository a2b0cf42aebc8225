/*
 * Passes each generated QR code item to QrCodeRunnable on the UI thread of the weakly held
 * activity, and skips it if that activity is gone.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class QrCodeConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val profileActivity: UserProfileActivity
) : Consumer<Any> {
    override fun accept(item: Any) {
        weakActivity.get()
            ?.runOnUiThread(QrCodeRunnable(item, profileActivity))
    }
}
