/*
 * Delivers each emitted list of subjects to the UI thread of the weakly held activity, where
 * SubjectsRunnable binds it and updates the toolbar badge.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class SubjectsConsumer<in T>(
    private val weakActivity: WeakReference<out Activity>,
    private val levelSelectActivity: LevelSelectUnPublishedActivity
) : Consumer<List<Subject>> {

    override fun accept(it: List<Subject>) {
        // If the activity was collected, the list is dropped without error.
        weakActivity.get()?.runOnUiThread(SubjectsRunnable(it, levelSelectActivity))
    }
}
