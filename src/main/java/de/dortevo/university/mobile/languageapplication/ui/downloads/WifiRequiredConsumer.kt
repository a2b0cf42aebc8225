/*
 * Shows the download-side messages for each emitted ChapterDownloadNotificationRequest on the UI
 * thread of the weakly held activity. The Wi-Fi-required notification opens the download Wi-Fi
 * popup for the request's downloadKeeperKey. The no-space notification shows the no-space message.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.notification.Notification
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class WifiRequiredConsumer(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity) :
    Consumer<Any> {
    override fun accept(it: Any) {
        val currentActivity = weakActivity.get()
        if (currentActivity != null) {
            currentActivity.runOnUiThread {
                // No isEmpty() check is made here, so every request reaches the when. Notification
                // values other than the two handled are ignored.
                val notification = it as ChapterDownloadNotificationRequest
                // 1: Wi-Fi required, 3: no space left on device
                when(notification.notification) {
                    Notification.NOTIFICATION_WIFI_REQUIRED -> downloadsActivity.showDownloadWifiRequiredPopup(
                        notification.downloadKeeperKey
                    )
                    Notification.NOTIFICATION_NO_SPACE_LEFT_ON_DEVICE -> downloadsActivity.showNoSpaceLeftOnDevice()
                }
            }
        }
    }
}
