/*
 * Runs on the UI thread, casts the emitted value to SlideshowScoreResult and passes it to the
 * owner's view model, throwing ClassCastException otherwise.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import com.dortevo.university.statistic.core.dto.SlideshowScoreResult

class LessonScoreRunnable(private val value: Any,
                                          private val owner: ConsumerKitWrapperActivity) : Runnable {
    override fun run() {
        val result = value as SlideshowScoreResult
        owner.viewModel.onLessonScore(result)
    }

}
