/*
 * Sets the text direction of the test-label button from the emitted course language. The value is
 * cast to Language, its code is checked with Languages.isRTLCourseLanguage, and the label's
 * textDirection is updated on the UI thread while the weakly held activity is alive.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import android.view.View
import de.dortevo.university.mobile.languageapplication.data.entity.Language
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class LanguageDirectionConsumer<T : Any>(private val weakActivity: WeakReference<Activity>, private val mainActivity: MainActivity) :
    Consumer<T> {
    override fun accept(it: T) {
        // When the activity has been collected nothing runs, so the label keeps whatever direction
        // it had before.
        weakActivity.get()?.runOnUiThread {
            // Right-to-left course languages take the activity's layout direction; for other codes
            // the label is set back to left-to-right.
            if (it
                    .let { it as Language }
                    .code
                    .let { code ->
                        Languages.isRTLCourseLanguage(code)
                    }) {

                mainActivity
                    .ui
                    .buttonTestLabel
                    .textDirection = mainActivity.layoutDirection

            } else {
                // Setting LTR explicitly means an earlier right-to-left setting does not linger
                // after a switch to another course.
                mainActivity
                    .ui
                    .buttonTestLabel
                    .textDirection = View.TEXT_DIRECTION_LTR
            }
        }
    }
}
