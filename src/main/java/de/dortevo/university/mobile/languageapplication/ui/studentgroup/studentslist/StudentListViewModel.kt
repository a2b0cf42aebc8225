/*
 * Gives the students list screen its view model type, adding nothing to BaseViewModel.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup.studentslist

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel

class StudentListViewModel : BaseViewModel()
