/*
 * Declares a view model with no members of its own; all behavior comes from BaseViewModel.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile.studentscore

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel

class StudentScoreViewModel : BaseViewModel()
