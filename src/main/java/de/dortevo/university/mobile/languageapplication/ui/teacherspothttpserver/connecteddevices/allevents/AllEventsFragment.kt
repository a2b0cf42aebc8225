/*
 * Shows the history of client events from the teacher spot server through a Compose view. Events
 * flow from the parent TeacherSpotHttpServerViewModel's spotClientEvents stream into this
 * fragment's own AllEventsViewModel, whose state the composable renders. initialize must be called
 * to hand over the parent before the listeners run.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.allevents

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseFragment
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.TeacherSpotHttpServerViewModel
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.list.EventHistoryComposable
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

class AllEventsFragment : BaseFragment() {
    private lateinit var parentViewModel: TeacherSpotHttpServerViewModel

    override val viewModelClass = AllEventsViewModel::class.java
    /**
     * The cast holds only because viewModelClass names AllEventsViewModel.
     */
    override val viewModel: AllEventsViewModel by lazy { super.viewModel as AllEventsViewModel }

    private val ui = object {
        val composeView by lazy { view?.findViewById<ComposeView>(R.id.compose_view) }
    }

    /**
     * Returns this so it can be chained onto construction; without this call, parentViewModel
     * stays unset and any later use throws.
     */
    fun initialize(parentViewModel: TeacherSpotHttpServerViewModel): AllEventsFragment {
        this.parentViewModel = parentViewModel
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_all_events, container, false)
    }

    override fun initializeUi() {
        ui.composeView?.setContent {
            EventHistoryComposable(model = viewModel, isAllEvents = true)
        }
    }

    override fun initializeListeners() {
        // Each list arriving on the UI thread replaces the whole displayed state through setData.
        subscription(
            parentViewModel.spotClientEvents
                .subscribeUiThread(this) {
                    viewModel.setData(it)
                }
        )
    }

    override fun initialized() {
        super.initialized()
        // Asks the parent to dispatch its event data, which then reaches setData through the
        // subscription above.
        parentViewModel.dispatchClientEventData()
    }
}
