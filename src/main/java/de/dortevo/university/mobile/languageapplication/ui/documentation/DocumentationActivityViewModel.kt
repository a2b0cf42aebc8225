/*
 * An empty view model type for the documentation activity that adds nothing to BaseViewModel.
 */
package de.dortevo.university.mobile.languageapplication.ui.documentation

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel

class DocumentationActivityViewModel : BaseViewModel()
