package de.dortevo.university.mobile.languageapplication.ui.studentgroup

class UiThreadTask3(private val item: Any, private val studentGroupActivity: StudentGroupActivity) :
    Runnable {

    override fun run() {

        // The item must be a Class, otherwise the cast throws.
        studentGroupActivity.nextActivity = item as Class<*>
    }
}
