/*
 * Builds the wizard page with a switch and a next button. The switch state is passed to the view
 * model's setFlushLocalFiles. The next button runs the stored next action. As with the other
 * pages, initialize has to set the fields before the user interacts with the view.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.fileslist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.SwitchCompat

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.OnLatterAction
import de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.TeacherManageDevicesViewModel

class FlushLocalFilesFragment : WizardFragment() {
    fun initialize(viewModel: TeacherManageDevicesViewModel, previous: OnLatterAction?, next: OnLatterAction?) : FlushLocalFilesFragment {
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
        val view = inflater.inflate(R.layout.layout_teacher_manage_devices_flush_local_files, container, false)

        // This listener fires only when the checked state changes, so the view model gets no value
        // until the switch is toggled. The view model is read at each change, and a null one drops
        // the value.
        view.findViewById<SwitchCompat>(R.id.acceptBoxSendFlush).setOnCheckedChangeListener { _, isChecked ->
            viewModel?.setFlushLocalFiles(isChecked)
        }

        // Runs the next action stored by initialize. If that action is null, the click does
        // nothing.
        view.findViewById<Button>(R.id.gotoPage3ButtonNext).setOnClickListener {
            next?.perform()
        }

        return view
    }


}
