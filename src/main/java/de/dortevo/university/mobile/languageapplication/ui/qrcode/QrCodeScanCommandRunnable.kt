/*
 * Turns a command string emitted by the scan flow into a call on the scan activity. The commands
 * navigate, navigateWithResult and complete call the matching activity method at once.
 * cleanRedirect instead schedules a RedirectConsumer after a delay and registers that subscription
 * with the activity through subscription(). Because the when has no else branch, a string that
 * matches no constant does nothing.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.qrcode.QrCode
import de.dortevo.university.mobile.languageapplication.ui.util.SubscribeUiThreadConsumer
import io.reactivex.rxjava3.core.Maybe
import java.lang.ref.WeakReference

internal class QrCodeScanCommandRunnable(
    private val item: Any,
    private val scanActivity: QrCodeScanActivity,
) : Runnable {
    override fun run() {
        // The item must be a String, and it is compared exactly, including case, with the
        // companion constants.
        when (item as String) {
            CLEAN_REDIRECT -> {
                // The redirect consumer and the error consumer share this single weak reference to
                // the activity.
                val weakActivity = WeakReference<Activity>(scanActivity)
                // RedirectConsumer runs after delayOnCleanRedirect, counted in
                // QrCode.DEFAULT_TIME_UNIT. An error goes to SubscribeUiThreadConsumer instead.
                scanActivity.subscription(
                    Maybe.just(true)
                        .delay(scanActivity.delayOnCleanRedirect, QrCode.DEFAULT_TIME_UNIT)
                        .subscribe(
                            RedirectConsumer(
                                weakActivity,
                                scanActivity
                            ),
                            SubscribeUiThreadConsumer(weakActivity, null)
                        )
                )
            }
            NAVIGATE -> {
                scanActivity.navigate()
            }
            NAVIGATE_WITH_RESULT -> {
                scanActivity.navigateWithResult()
            }
            COMPLETE -> {
                scanActivity.complete()
            }
        }
    }

    /**
     * Command strings that the emitting side must send exactly as written here.
     */
    companion object {
        private const val CLEAN_REDIRECT = "cleanRedirect"
        private const val NAVIGATE = "navigate"
        private const val NAVIGATE_WITH_RESULT = "navigateWithResult"
        private const val COMPLETE = "complete"
    }

}
