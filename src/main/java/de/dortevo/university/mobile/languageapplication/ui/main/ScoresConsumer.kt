/*
 * Hands each emitted list of ChapterScoreData to bindScores on the UI thread, dropping it once the
 * weakly held activity is gone; the element type is not checked by this cast.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class ScoresConsumer<T : Any>(private val weakActivity: WeakReference<Activity>, private val mainActivity: MainActivity): Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            it.let { it as List<ChapterScoreData> }
                .let { mainActivity.bindScores(it) }
        }
    }
}
