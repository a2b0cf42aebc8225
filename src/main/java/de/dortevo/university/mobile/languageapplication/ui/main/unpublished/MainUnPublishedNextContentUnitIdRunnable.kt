/*
 * Stores the emitted value as the activity's nextContentUnitId.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

/**
 * Next content unit id handler
 */
class MainUnPublishedNextContentUnitIdRunnable(
        private val it: Any,
        private val activity: MainUnPublishedActivity
) : Runnable {
    override fun run() {
        // A non-Long emission throws ClassCastException.
        activity.nextContentUnitId = it as Long
    }
}
