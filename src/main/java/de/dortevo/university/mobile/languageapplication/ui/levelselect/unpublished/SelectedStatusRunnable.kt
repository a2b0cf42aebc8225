/*
 * Writes a selection status into the activity's selectedAllStatusSubject field.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

class SelectedStatusRunnable(
    private val item: Long?,
    private val levelSelectActivity: LevelSelectUnPublishedActivity
) :
    Runnable {

    override fun run() {
        // A null status is stored as 0.
        levelSelectActivity.selectedAllStatusSubject = item ?: 0L
    }
}
