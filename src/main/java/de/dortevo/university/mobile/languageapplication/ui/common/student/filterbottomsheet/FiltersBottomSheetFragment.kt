/*
 * Shows filter groups in a bottom sheet and reports selections to a registered callback.
 * setFilterData stores deep copies, and initialized() hands them to FilterViewModel. The view
 * model's subject then feeds both the adapter and the callback. Edits from the adapter arrive
 * through onSelectionChanged and replace the working list. The apply button sends that list
 * through the view model again before dismissing the sheet.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseBottomSheetDialogFragment
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.list.FiltersListAdapterParent
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

class FiltersBottomSheetFragment : BaseBottomSheetDialogFragment(), FiltersListAdapterParent.AdapterCallbacks {

    private var callback: FilterFragmentCallbacks? = null

    private lateinit var filtersListAdapterParent: FiltersListAdapterParent

    private var filterDataList: List<FilterDataParent> = emptyList()

    override val viewModelClass = FilterViewModel::class.java

    override val viewModel: FilterViewModel by lazy { super.viewModel as FilterViewModel }

    fun setCallback(callback: FilterFragmentCallbacks?) {
        this.callback = callback
    }

    /**
     * Copies each group so that changes made while the sheet is open do not alter the caller's
     * objects.
     */
    fun setFilterData(list: List<FilterDataParent>) {
        filterDataList = list.map {
            it.deepCopy()
        }
    }

    // ui
    private val ui = object {
        // Each lazy lookup keeps its first result, so it must not be read before onCreateView has
        // produced a view.
        val recyclerView by lazy { view?.findViewById<RecyclerView>(R.id.filters_recycler_view) }
        val applyButton by lazy { view?.findViewById<Button>(R.id.apply_button) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.bottom_sheet_filters,
            container,
            false
        )
    }

    override fun onStart() {
        super.onStart()

        setBottomSheetBehaviour()
    }

    override fun onDestroy() {
        // Clears the adapter's reference to this fragment. This needs initialize() to have run
        // first, or reading the lateinit field throws.
        filtersListAdapterParent.setCallback(null)
        super.onDestroy()
    }

    override fun initialize() {
        super.initialize()
        filtersListAdapterParent = FiltersListAdapterParent()
        filtersListAdapterParent.setCallback(this)
    }

    override fun initializeUi() {
        ui.recyclerView?.adapter = filtersListAdapterParent
    }

    override fun initializeListeners() {
        // Every emission redraws the list and also reaches the callback, so the callback can
        // receive the initial list as well as applied ones.
        subscription(viewModel.filterListData.subscribeUiThread(requireActivity()) { selectedList ->
            filtersListAdapterParent.showItems(selectedList)
            callback?.onSelectionApplied(selectedList)
        })

        ui.applyButton?.setOnClickListener {
            // Sends the working list, as last replaced by onSelectionChanged, so the subscriber
            // above redraws the list and notifies the callback.
            viewModel.changeData(filterDataList)
            dismiss()
        }
    }

    override fun initialized() {
        super.initialized()
        viewModel.initialize(filterDataList)
    }

    /**
     * Stores the adapter's list as given, without copying it.
     */
    override fun onSelectionChanged(list: MutableList<FilterDataParent>) {
        filterDataList = list
    }

    private fun setBottomSheetBehaviour() {
        // This needs requireView(), so it runs from onStart once the view exists.
        val bottomSheetBehavior = BottomSheetBehavior.from(requireView().parent as View)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        val displayMetrics = resources.displayMetrics
        // Uses the longer screen side. For example, on a 1080x2340 screen the width is 2340, so
        // maxWidth becomes 1404 px.
        val width = if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            displayMetrics.widthPixels
        } else {
            displayMetrics.heightPixels
        }
        bottomSheetBehavior.maxWidth = (width * bottomSheetMaxWidthToHeightRatio).toInt()
    }

    interface FilterFragmentCallbacks {
        fun onSelectionApplied(selectedList: List<FilterDataParent>)
    }

    companion object {
        private const val bottomSheetMaxWidthToHeightRatio = 0.6
    }

}
