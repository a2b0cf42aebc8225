/*
 * Shows one of three confirmation dialogs for the activity's pendingSubject, chosen by a String
 * key from an RxJava stream, after moving onto the UI thread of the weakly held activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class ApproveSubjectConsumer<T:Any>(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity): Consumer<T> {
    override fun accept(it: T) {
        // If the weak reference has been cleared, get() returns null and the event is dropped.
        weakActivity.get()?.runOnUiThread {
            val dialog = it as String
            // A key that matches none of the three branches shows nothing, since the when has no
            // else.
            when(dialog) {
                "approveSubjectUpdate" -> downloadsActivity.showApproveSubjectUpdate(downloadsActivity.pendingSubject)
                "approveSubjectRemove" -> downloadsActivity.showApproveSubjectRemove(downloadsActivity.pendingSubject)
                "approveSubjectAdd" -> downloadsActivity.showApproveSubjectAdd(downloadsActivity.pendingSubject)
            }
        }
    }
}
