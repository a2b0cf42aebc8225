/*
 * Sets the create-hotspot label from the message of an emitted ParameterizedMessage. The value
 * must be of that type, or the cast fails on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

class CreateHotspotTextUiRunnable constructor(
    private val value: Any,
    private val teacherActivity: TeacherSpotHttpServerActivity
) : Runnable {

    override fun run() {
        teacherActivity.ui.createHotspot.text = (value as ParameterizedMessage).message
    }

}
