/*
 * Empty view model type that lets the updates dialog name its own view model class.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads.update

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel

class AvailableUpdatesDialogViewModel: BaseViewModel() {
}
