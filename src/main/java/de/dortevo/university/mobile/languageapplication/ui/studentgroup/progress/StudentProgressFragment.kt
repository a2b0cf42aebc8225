/*
 * Shows one student group's progress by placing a bar chart into this screen as a child fragment.
 * create() stores the group id in the arguments, initialize() builds a BarChartFragment for that
 * id, and initializeUi() commits it into bar_chart_fragment_container. initializeUi() reads the
 * lateinit barChartFragment that initialize() sets, so initialize() has to run first or the read
 * throws UninitializedPropertyAccessException.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup.progress

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseFragment
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.progress.barchart.BarChartFragment

class StudentProgressFragment : BaseFragment() {

    /**
     * Holds -1 until create() assigns the group id. The arguments keep it when the fragment is
     * recreated.
     */
    private var intentGroupId: Long
        get() = arguments?.getLong("studentGroup", -1) ?: -1
        set(value) { arguments = Bundle().apply { putLong("studentGroup", value) } }

    companion object {
        /**
         * Passes the id through the arguments instead of a constructor, so the fragment can be
         * recreated with its no-argument constructor and still find the id.
         */
        fun create(intentGroupId: Long): StudentProgressFragment =
            StudentProgressFragment().apply {
                this.intentGroupId = intentGroupId
            }
    }

    override val viewModelClass = StudentProgressViewModel::class.java
    override val viewModel by lazy { super.viewModel as StudentProgressViewModel }

    /**
     * Empty, because the only view this screen touches is the container, and it is reached by id.
     */
    private val ui = object {}
    private lateinit var barChartFragment: BarChartFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_student_progress, container, false)
    }

    override fun initialize() {
        super.initialize()
        // An id that was never set reaches the chart as -1.
        barChartFragment = BarChartFragment.create(intentGroupId)
    }

    override fun initializeUi() {
        // replace() removes whatever fragment already sits in the container, so running this again
        // leaves one chart, not two.
        childFragmentManager.beginTransaction()
            .replace(R.id.bar_chart_fragment_container, barChartFragment)
            .commit()
    }

    override fun initializeListeners() {}
}
