/*
 * Turns each emitted ChapterActionNotificationRequest into a message on the downloads screen,
 * handled on the UI thread of the weakly held activity. A request with the Wi-Fi-required
 * notification opens the update Wi-Fi popup for its chapterAction. A request with the no-space
 * notification shows the no-space message.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.notification.Notification
import de.dortevo.university.mobile.languageapplication.update.ChapterActionNotificationRequest
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class ChapterUpdateConsumer(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity) :
    Consumer<Any> {
    override fun accept(it: Any) {
        val currentActivity = weakActivity.get()
        if (currentActivity != null) {
            currentActivity.runOnUiThread {
                val notification = it as ChapterActionNotificationRequest
                // Empty requests produce no popup. Notification values other than the two handled
                // below fall through the when without any action.
                if(!notification.isEmpty()) {
                    // 1: Wi-Fi required, 3: no space left on device
                    when(notification.notification) {
                        Notification.NOTIFICATION_WIFI_REQUIRED -> downloadsActivity.showUpdateWifiRequiredPopup(
                            notification.chapterAction
                        )
                        Notification.NOTIFICATION_NO_SPACE_LEFT_ON_DEVICE -> downloadsActivity.showNoSpaceLeftOnDevice()
                    }
                }
            }
        }
    }
}
