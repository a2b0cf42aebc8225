/*
 * Holds whether coach notifications are on and their interval; the defaults mean disabled, with no
 * interval.
 */
package de.dortevo.university.mobile.languageapplication.data.tools

import java.util.concurrent.TimeUnit

data class PersonalCoachNotificationConfiguration(
    val enabled: Boolean = false,
    val notificationInterval: Long = 0,
    val notificationIntervalType: TimeUnit? = null,
)
