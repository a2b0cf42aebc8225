/*
 * Stores the received value as the activity's nextActivity, cast to an AppCompatActivity class.
 * Nothing else on the screen changes.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import androidx.appcompat.app.AppCompatActivity

class NextActivityUpdate(private val value: Any, private val teacherSpotActivity: TeacherSpotHttpServerActivity) : Runnable {

    override fun run() {
        teacherSpotActivity.nextActivity = value as Class<out AppCompatActivity>?
    }
}
