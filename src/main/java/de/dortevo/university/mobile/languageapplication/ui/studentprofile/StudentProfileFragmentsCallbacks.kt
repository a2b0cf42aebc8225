/*
 * Declares two callbacks: one for fragment attachment and one for a date range given as start and
 * end.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile

import java.util.Date

interface StudentProfileFragmentsCallbacks {
    fun onFragmentAttached()
    fun changeDateRange(startDate: Date, endDate: Date)
}
