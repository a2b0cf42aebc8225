/*
 * Posts a ResetStatusRunnable to the UI thread for each emitted value, forwarding the nullable
 * status captured when this consumer was created; a collected activity drops the value.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class ResetStatusConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val downloadsActivity: DownloadsActivity,
    private val status: Int?
) :
    Consumer<Any> {
    override fun accept(it: Any) {
        weakActivity.get()?.runOnUiThread(
            ResetStatusRunnable(
                it,
                downloadsActivity,
                status
            )
        )
    }
}
