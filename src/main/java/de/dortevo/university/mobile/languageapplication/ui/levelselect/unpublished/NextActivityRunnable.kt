package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

class NextActivityRunnable(
    private val item: Class<*>?,
    private val levelSelectActivity: LevelSelectUnPublishedActivity
) :
    Runnable {

    override fun run() {
        // A null item clears the stored next activity.
        levelSelectActivity.nextActivity = item
    }
}
