package de.dortevo.university.mobile.languageapplication.ui.studentgroup.progress.barchart

import android.widget.Button
import android.widget.LinearLayout
import androidx.compose.ui.platform.ComposeView
import androidx.constraintlayout.widget.ConstraintLayout
import de.dortevo.university.mobile.languageapplication.R

class BarChartUi(private val fragment: BarChartFragment) {

    /**
     * Each read looks the view up in the current fragment view, so it is null while that view is
     * absent.
     */
    val horizontalBarChart get() = fragment.view?.findViewById<ComposeView>(R.id.horizontalBarChart)

    val openCalendarButton get() = fragment.view?.findViewById<Button>(R.id.openCalendarButton)

    val noChartDataView get() = fragment.view?.findViewById<LinearLayout>(R.id.noChartDataView)
    val progressBarContainer get() = fragment.view?.findViewById<LinearLayout>(R.id.progressBarContainer)

    val rootView get() = fragment.view?.findViewById<ConstraintLayout>(R.id.rootView)


}
