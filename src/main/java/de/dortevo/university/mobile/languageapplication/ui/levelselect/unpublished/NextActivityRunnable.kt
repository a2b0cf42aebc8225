/*
 * Stores the class the activity should open next.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

import androidx.appcompat.app.AppCompatActivity

class NextActivityRunnable(
    private val item: Class<*>?,
    private val levelSelectActivity: LevelSelectUnPublishedActivity
) :
    Runnable {

    /**
     * Type erasure makes the cast check only for null, not the AppCompatActivity bound.
     */
    override fun run() {
        // A null item throws here.
        levelSelectActivity.nextActivity = item as Class<out AppCompatActivity>
    }
}
