/*
 * Shows a restart notice, then after five seconds hands over to SpotListenerRestartConsumer, with
 * errors going to SpotListenerErrorIgnorer.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.ui.util.SubscribeUiThreadErrorConsumer
import io.reactivex.rxjava3.core.Maybe
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class SpotListenerComposeRunnable(
        private val item: Any,
        private val baseActivity: BaseComposeActivity): Runnable {
    override fun run() {
        // The item must be a Boolean; its value is never read, and only the cast can throw.
        item as Boolean
        baseActivity.showApplicationRestarting()
        val reference = WeakReference<Activity>(baseActivity)
        // The subscription is handed to the activity, and both consumers reach it only through a
        // weak reference.
        baseActivity.subscription(Maybe.just(true).delay(5, TimeUnit.SECONDS)
                .subscribe(SpotListenerRestartConsumer(reference, baseActivity),
                        SubscribeUiThreadErrorConsumer(reference, SpotListenerErrorIgnorer)))
    }
}
