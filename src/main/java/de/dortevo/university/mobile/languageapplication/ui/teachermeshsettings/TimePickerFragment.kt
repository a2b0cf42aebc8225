package de.dortevo.university.mobile.languageapplication.ui.teachermeshsettings

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {
    lateinit var viewModel: TeacherMeshSettingsViewModel

    /**
     * Returns this so creating and binding fit in one expression. A picker that the system rebuilt
     * without it takes its screen's view model when the time is set.
     */
    fun initialize(viewModel: TeacherMeshSettingsViewModel) : TimePickerFragment {
        this.viewModel = viewModel
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog opens at the current local time, in 12- or 24-hour style per the device
        // setting.
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        return TimePickerDialog(activity, this, hour, minute, DateFormat.is24HourFormat(activity))
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        if (!::viewModel.isInitialized) viewModel = (requireActivity() as TeacherMeshSettingsActivity).viewModel
        viewModel.triggerAt(hourOfDay, minute)
    }
}
