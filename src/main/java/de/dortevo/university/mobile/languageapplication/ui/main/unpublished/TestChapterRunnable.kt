/*
 * Stores the loaded chapter as the activity's test, then shows the test button labelled with its
 * title. An item that is not a Chapter throws.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.view.View

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter

class TestChapterRunnable(
    private val item: Any,
    private val mainActivity: MainUnPublishedActivity
) : Runnable {
    override fun run() {
        (item as Chapter).let {
            mainActivity.test = it
            mainActivity.ui.buttonTest.visibility = View.VISIBLE
            mainActivity.ui.buttonTestLabel.text = it.title
        }
    }
}
