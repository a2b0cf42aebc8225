/*
 * Casts each pushed value to a PushNotification and, on the UI thread of the weakly held activity,
 * shows an action dialog with its title and message whose action invokes a new
 * OpenPlayStoreAction.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.data.entity.PushNotification
import de.dortevo.university.mobile.languageapplication.ui.util.showActionDialog
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class ActionDialogConsumer<T : Any>(private val weakActivity: WeakReference<Activity>, private val mainActivity: MainActivity):
    Consumer<T> {
    override fun accept(it: T) {
        // If the activity has been collected, get() returns null and the notification is dropped
        // without any dialog.
        weakActivity.get()?.runOnUiThread {
            val notification = it as PushNotification
            // Button labels are left at their defaults
            mainActivity.showActionDialog(
                notification.title,
                notification.message
            ) { OpenPlayStoreAction(mainActivity).invoke() }
        }
    }
}
