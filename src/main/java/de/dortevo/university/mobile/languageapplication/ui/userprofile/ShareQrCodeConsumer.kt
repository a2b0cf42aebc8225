/*
 * Passes each item naming a saved QR code JPEG to ShareQrCodeRunnable on the UI thread of the
 * weakly held activity, if that activity still exists.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class ShareQrCodeConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val profileActivity: UserProfileActivity
) : Consumer<Any> {
    override fun accept(item: Any) {
        weakActivity.get()
            ?.runOnUiThread(ShareQrCodeRunnable(item, profileActivity))
    }
}
