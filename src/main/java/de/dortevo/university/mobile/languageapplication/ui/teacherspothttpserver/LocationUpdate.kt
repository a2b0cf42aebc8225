/*
 * Reacts to a location-services state. False prompts the user through
 * showLocationServicesRequired, and true does nothing.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

class LocationUpdate(private val value: Any, private val teacherSpotActivity: TeacherSpotHttpServerActivity) : Runnable {

    override fun run() {
        if (!(value as Boolean)) {
            teacherSpotActivity.showLocationServicesRequired()
        }
    }
}
