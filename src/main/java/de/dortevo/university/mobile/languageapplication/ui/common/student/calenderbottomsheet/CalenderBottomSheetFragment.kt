/*
 * Holds a CalendarView in a bottom sheet dialog fragment, configured through setters before it is
 * shown. onViewCreated applies the earliest event as the lower bound and currentDate as the
 * initial selection; each date change goes to the callback, then the sheet dismisses itself. The
 * setters only store fields, so they must be called before the view is created. onDestroy notifies
 * the callback and drops it.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.student.calenderbottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CalendarView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import de.dortevo.university.mobile.languageapplication.R

import java.util.Calendar

/**
 * A calendar sheet: picking a day hands it to the callback and closes the sheet. Days before the
 * first day in the event list (the first day with scores) cannot be picked.
 */
class CalenderBottomSheetFragment : BottomSheetDialogFragment() {

    private var callback: CalendarCallBacks? = null
    /**
     * An empty list leaves the calendar's minimum date unchanged.
     */
    private var eventList: List<Calendar> = emptyList()
    private var currentDate: Calendar = Calendar.getInstance()

    fun setCallback(callback: CalendarCallBacks?) {
        this.callback = callback
    }

    fun setEventList(list: List<Calendar>) {
        eventList = list
    }

    fun setCurrentDate(calendar: Calendar) {
        currentDate = calendar
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_calendar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val calendarView = view.findViewById<CalendarView>(R.id.calendarView)
        // List order does not matter; the smallest timestamp wins, including its time of day.
        eventList.minByOrNull { it.timeInMillis }?.let { first ->
            calendarView.minDate = first.timeInMillis
        }
        calendarView.date = currentDate.timeInMillis
        calendarView.setOnDateChangeListener { _, year, month, dayOfMonth ->
            callback?.onDateSelected(Calendar.getInstance().apply { set(year, month, dayOfMonth) })
            dismiss()
        }
    }

    override fun onDestroy() {
        // Lets the caller open a new sheet.
        callback?.onCalendarDispose()
        // Cleared so the fragment no longer holds the caller after it is destroyed.
        callback = null
        super.onDestroy()
    }

    interface CalendarCallBacks {
        fun onDateSelected(calendar: Calendar)
        fun onCalendarDispose()
    }
}
