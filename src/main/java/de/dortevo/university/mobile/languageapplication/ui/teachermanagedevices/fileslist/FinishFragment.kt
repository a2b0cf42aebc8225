/*
 * Builds the last wizard page, which has a start button and a previous button. initialize stores
 * the view model and the two navigation actions on the inherited fields. onCreateView then wires
 * each button to one of those actions.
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

class FinishFragment : WizardFragment() {
    /**
     * Call this before any button is tapped. The click handlers read these fields only at click
     * time. It returns this so the setup call can be chained onto the constructor.
     */
    fun initialize(viewModel: TeacherManageDevicesViewModel, previous: OnLatterAction?, next: OnLatterAction?) : FinishFragment {
        this.viewModel = viewModel
        this.previous = previous
        this.next = next

        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.layout_teacher_manage_devices_finish, container, false)

        // The action is looked up when the button is clicked, not when the view is built. A null
        // action makes the click do nothing.
        view.findViewById<Button>(R.id.startButton).setOnClickListener {
            next?.perform()
        }

        // Previous-Button
        view.findViewById<Button>(R.id.gotoPage3ButtonPrevious).setOnClickListener {
            previous?.perform()
        }

        return view
    }


}
