package de.dortevo.university.mobile.languageapplication.ui.studentgroup.progress.barchart

import android.widget.Button
import android.widget.LinearLayout
import androidx.compose.ui.platform.ComposeView
import androidx.constraintlayout.widget.ConstraintLayout
import de.dortevo.university.mobile.languageapplication.R

class BarChartUi(private val fragment: BarChartFragment) {

    /**
     * lazy keeps its first result, so a read made while the fragment view is null caches null for
     * good.
     */
    val horizontalBarChart by lazy { fragment.view?.findViewById<ComposeView>(R.id.horizontalBarChart) }

    val openCalendarButton by lazy { fragment.view?.findViewById<Button>(R.id.openCalendarButton) }

    val noChartDataView by lazy { fragment.view?.findViewById<LinearLayout>(R.id.noChartDataView) }
    val progressBarContainer by lazy { fragment.view?.findViewById<LinearLayout>(R.id.progressBarContainer) }

    val rootView by lazy { fragment.view?.findViewById<ConstraintLayout>(R.id.rootView) }


}
