/*
 * Shows the teacher's connected-devices screen as a bottom sheet with four swipeable tabs: all,
 * connected and disconnected devices, each a DevicesFragment with its own filter, and an event log
 * in AllEventsFragment. Every page gets the activity-scoped TeacherSpotHttpServerViewModel, so all
 * pages read the same server data. initializeUi builds the pages and tab labels, and
 * initializeListeners wires the share button to the all-devices page. onStart expands the sheet
 * and sizes it from the screen.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseBottomSheetDialogFragment
import de.dortevo.university.mobile.languageapplication.ui.common.student.viewpager.ViewPagerFragmentAdapter
import de.dortevo.university.mobile.languageapplication.ui.common.tablayout.addCustomTab
import de.dortevo.university.mobile.languageapplication.ui.common.tablayout.addMarginBetweenTabs
import de.dortevo.university.mobile.languageapplication.ui.common.tablayout.attachViewpager
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.TeacherSpotHttpServerViewModel
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.allevents.AllEventsFragment
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.DevicesFragment

class ConnectedDevicesBottomSheet : BaseBottomSheetDialogFragment() {
    override val viewModelClass = TeacherSpotHttpServerViewModel::class.java
    override val viewModel: TeacherSpotHttpServerViewModel by lazy {
        getActivityViewModel(TeacherSpotHttpServerViewModel::class.java)
    }

    private lateinit var viewPagerFragmentAdapter: ViewPagerFragmentAdapter

    /**
     * Kept as a field, unlike the other pages, so the share button can reach this exact instance.
     */
    private val showAllTab by lazy { DevicesFragment() }

    /**
     * Each lookup must first run after the view exists, because lazy caches its first result and a
     * read while view is null stays null.
     */
    private val ui = object {
        val tabLayout by lazy { view?.findViewById<TabLayout>(R.id.tabLayout) }
        val shareButton by lazy { view?.findViewById<ImageButton>(R.id.share_button) }
        val viewPager by lazy { view?.findViewById<ViewPager2>(R.id.viewPager) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.bottomsheet_teacher_connected_devices, container, false)

    override fun initializeUi() {
        viewPagerFragmentAdapter = ViewPagerFragmentAdapter(activity as AppCompatActivity)
        // With four pages, a limit of 3 keeps every page created while any one is shown.
        ui.viewPager?.offscreenPageLimit = 3

        viewPagerFragmentAdapter.addFragment(showAllTab.initialize(TabTypes.ALL, viewModel))
        viewPagerFragmentAdapter.addFragment(DevicesFragment().initialize(TabTypes.CONNECTED, viewModel))
        viewPagerFragmentAdapter.addFragment(DevicesFragment().initialize(TabTypes.DISCONNECTED, viewModel))
        viewPagerFragmentAdapter.addFragment(AllEventsFragment().initialize(viewModel))

        // Labels follow the same order as the pages added above, so both lists must change
        // together.
        ui.tabLayout?.addCustomTab(R.string.show_all)
        ui.tabLayout?.addCustomTab(R.string.connected)
        ui.tabLayout?.addCustomTab(R.string.disconnected)
        ui.tabLayout?.addCustomTab(R.string.teacher_spot_all_events)
        ui.viewPager?.adapter = viewPagerFragmentAdapter
        ui.tabLayout?.addMarginBetweenTabs()

        ui.viewPager?.let { ui.tabLayout?.attachViewpager(it) }
    }

    override fun onStart() {
        super.onStart()
        setBottomSheetBehaviour()
    }

    private fun setBottomSheetBehaviour() {
        // BottomSheetBehavior.from throws unless the parent carries a bottom sheet behavior, so
        // this relies on the view sitting directly in the sheet container.
        val bottomSheet = requireView().parent as View
        val behavior = BottomSheetBehavior.from(bottomSheet)
        behavior.apply {
            state = BottomSheetBehavior.STATE_EXPANDED
        }
        val metrics = resources.displayMetrics
        // Takes the longer screen side, so the size is the same in either orientation: on a 1080 x
        // 2340 pixel screen both cases give 2340, and 2340 * 0.6 = 1404.
        val width = if (metrics.widthPixels > metrics.heightPixels) {
            metrics.widthPixels
        } else {
            metrics.heightPixels
        }
        val adjustWidth = (width * bottomSheetMaxWidthToHeightRatio).toInt()

        // The same value caps the sheet width and fixes the pager height; assigning layoutParams
        // again applies the new height.
        behavior.maxWidth = adjustWidth
        val layoutParams = ui.viewPager?.layoutParams
        layoutParams?.height = adjustWidth
        ui.viewPager?.layoutParams = layoutParams
    }

    override fun initializeListeners() {
        // Shares only the all-devices page's logs, whichever tab is selected.
        ui.shareButton?.setOnClickListener { showAllTab.shareLogs() }
    }

    /**
     * Filter passed to the three DevicesFragment pages.
     */
    enum class TabTypes {
        ALL,
        CONNECTED,
        DISCONNECTED,
    }

    companion object {
        private const val bottomSheetMaxWidthToHeightRatio = 0.6
    }
}
