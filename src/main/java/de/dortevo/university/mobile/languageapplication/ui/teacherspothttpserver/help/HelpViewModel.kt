/*
 * An empty view model that only supplies the help sheet's type.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.help

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel

class HelpViewModel : BaseViewModel()
