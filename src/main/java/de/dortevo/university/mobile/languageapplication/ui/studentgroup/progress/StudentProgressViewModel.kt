/*
 * Gives the progress screen its own view model type, adding nothing to BaseViewModel.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup.progress

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel

class StudentProgressViewModel : BaseViewModel()
