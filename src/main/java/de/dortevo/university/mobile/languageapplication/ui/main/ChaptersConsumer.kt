/*
 * Turns a list of chapters into labelled, visible map buttons and stores the list on the main
 * activity. Each label is ten times the subject index plus the chapter index. The label's digit
 * count picks its text size, and a long click shows the chapter title as a tooltip.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class ChaptersConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val mainActivity: MainActivity
) : Consumer<Any?> {
    override fun accept(it: Any?) {
        weakActivity.get()?.runOnUiThread {
            val chaptersOfSubject = it as List<Chapter>
            // The full list is kept even for chapters that have no matching button.
            mainActivity.chapters = chaptersOfSubject
            for (chapter in chaptersOfSubject) {
                val subjectIndex: Int = mainActivity.subject?.index ?: 0
                val subjectIndexCoerced = subjectIndex.coerceAtLeast(0)
                // Example: subject index 2 and chapter index 3 give 20 + 3 = 23. A null subject
                // counts as index 0, so the label is just the chapter index.
                val subjectPrefix = 10 * subjectIndexCoerced
                val chapterIndexCoerced = chapter.index.coerceAtLeast(1)

                val chapterName = subjectPrefix + chapterIndexCoerced

                // Three-digit chapter numbers get a smaller text size
                mainActivity.buttonsIndexed[chapter.index]?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    if (chapterName < 100) {
                        mainActivity.resources.getDimension(R.dimen.map_text_double_digit_size)
                    } else {
                        // Example: subject index 10 and chapter index 5 give 105, which gets the
                        // three-digit size.
                        mainActivity.resources.getDimension(R.dimen.map_text_three_digit_size)
                    }
                )

                mainActivity.buttonsIndexed[chapter.index]?.text =
                    mainActivity.getString(
                        R.string.formatted_int,
                        chapterName
                    )

                mainActivity.buttonsIndexed[chapter.index]?.visibility = View.VISIBLE

                mainActivity.buttonsIndexed[chapter.index]?.setOnLongClickListener(
                    object : View.OnLongClickListener {
                        override fun onLongClick(view: View): Boolean {
                            // The long-pressed button's id is compared with the avatar button's
                            // id, and the tooltip call receives the resulting flag.
                            mainActivity.avatarDrawn =
                                mainActivity.buttonWithAvatarId == view.id

                            mainActivity.chapterTooltip.setTooltipText(
                                view,
                                chapter.title,
                                mainActivity.avatarDrawn
                            )
                            // Returning true consumes the long click, so no regular click follows
                            // it.
                            return true
                        }
                    })
            }
        }
    }
}
