/*
 * Shows the restarting notice, waits five seconds on an RxJava timer, and then restarts the app
 * through SpotRestartConsumer.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.ui.util.UiThreadErrorConsumer
import io.reactivex.rxjava3.core.Maybe
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class SpotListenerRunnable(
    private val value: Any,
    private val baseActivity: BaseActivity
) : Runnable {

    override fun run() {
        // The value must be a Boolean or the cast throws. Its content does not affect what
        // follows.
        val textValue = value as Boolean
        // The notice is shown first, so the user sees it during the whole five-second wait.
        baseActivity.showApplicationRestarting()
        // delay runs its timer on RxJava's computation scheduler, so the emission arrives off the
        // UI thread. This weak reference lets SpotRestartConsumer post it back to the UI thread,
        // or skip it if the activity is gone.
        val weakActivity = WeakReference<Activity>(baseActivity)
        // Restart the app after a short delay; errors are ignored
        baseActivity.subscription(
            Maybe.just(true)
                .delay(5, TimeUnit.SECONDS)
                .subscribe(
                    SpotRestartConsumer<Boolean>(
                        weakActivity,
                        baseActivity
                    ),
                    UiThreadErrorConsumer(
                        weakActivity,
                        defaultErrorConsumer = {}
                    )
                )
        )
    }
}
