/*
 * Declares a view model with no members of its own, so all its behaviour comes from BaseViewModel.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel

class QrCodeViewDialogViewModel : BaseViewModel()
