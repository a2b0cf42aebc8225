/*
 * Delivers each emitted list of unpublished subjects to the UI thread of the weakly held activity,
 * where UnPublishedSubjectsRunnable binds them and updates the toolbar badge.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectNoFilter
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class UnPublishedSubjectsConsumer<in T>(
    private val weakActivity: WeakReference<out Activity>,
    private val levelSelectActivity: LevelSelectUnPublishedActivity
) : Consumer<List<SubjectNoFilter>> {

    override fun accept(it: List<SubjectNoFilter>) {
        // If the activity has been collected, the list is discarded.
        weakActivity.get()?.runOnUiThread(UnPublishedSubjectsRunnable(it, levelSelectActivity))
    }
}
