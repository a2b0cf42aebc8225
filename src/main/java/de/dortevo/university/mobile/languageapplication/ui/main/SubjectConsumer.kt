/*
 * Stores an emitted subject on the main activity and repaints the chapter path for it, on the UI
 * thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.ui.common.chaptercomponent.ChapterPathConstants
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class SubjectConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val mainActivity: MainActivity
) : Consumer<Any?> {
    override fun accept(it: Any?) {
        weakActivity.get()?.runOnUiThread {
            val subject = (it as Subject)
            // ChaptersConsumer reads this subject's index when numbering chapter buttons.
            mainActivity.subject = subject
            // Subject index 8 gets one path color and every other subject the other, both drawn at
            // the chapter path width.
            mainActivity.ui.chapterPathView.background =
                ChapterPathConstants.pathDrawable(
                    mainActivity,
                    R.dimen.chapter_map_path_width,
                    if (subject.index == 8) "#33b8e3" else "#f4f1ac"
                )
        }
    }
}
