/*
 * Shows the first wizard page, whose only button runs the next action passed to initialize.
 * initialize must be called before the page is shown, and it returns the same instance so it can
 * be chained after construction. The previous action is stored but this page has no button for it.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.fileslist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.OnLatterAction
import de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.TeacherManageDevicesViewModel

class WelcomeFragment : WizardFragment() {

  fun initialize(
    viewModel: TeacherManageDevicesViewModel,
    previous: OnLatterAction?,
    next: OnLatterAction?
  ): WelcomeFragment {
    this.viewModel = viewModel
    this.previous = previous
    this.next = next
    return this
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View {
    val root =
      inflater.inflate(R.layout.layout_teacher_manage_devices_welcome, container, false)

    val goButton = root.findViewById<Button>(R.id.goButton)

    // A null next action makes the button do nothing.
    goButton.setOnClickListener {
      next?.perform()
    }

    return root
  }

}
