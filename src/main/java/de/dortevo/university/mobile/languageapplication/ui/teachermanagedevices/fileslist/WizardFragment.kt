/*
 * Base for wizard pages, holding the view model and the back and forward actions that each
 * subclass's initialize fills in; null means no navigation.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.fileslist

import androidx.fragment.app.Fragment

import de.dortevo.university.mobile.languageapplication.ui.common.OnLatterAction
import de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.TeacherManageDevicesViewModel

abstract class WizardFragment : Fragment() {

  protected var viewModel: TeacherManageDevicesViewModel? = null
  protected var previous: OnLatterAction? = null
  protected var next: OnLatterAction? = null

}
