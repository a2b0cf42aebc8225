package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

internal class NextActivityUpdate(
    private val value: Any,
    private val activity: TeacherShareBatchesActivity
) : Runnable {
    override fun run() {
        value as Class<*>
        // A later "navigate" event in NavigateUpdate reads this value.
        activity.nextActivity = value
    }
}
