/*
 * Empty view model that adds nothing to BaseViewModel.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel

class ConnectedDevicesViewModel : BaseViewModel()
