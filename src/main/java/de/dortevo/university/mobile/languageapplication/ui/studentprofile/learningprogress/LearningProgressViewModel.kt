/*
 * Keeps the learning-progress frequency filter (weekly, monthly or quarterly) and pushes it to
 * observers through two PublishSubjects: one for the chosen option and one for the filter sheet's
 * rows. initialize loads the stored teacher preference, checks the matching row and emits both
 * values. onFilterApplied takes the rows back from the sheet, emits them, saves the checked option
 * and then emits it. PublishSubjects do not replay, so observers must subscribe before initialize
 * runs or they miss those first values.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile.learningprogress

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.management.localpreference.teacherpreference.TeacherPreferenceManager
import de.dortevo.university.mobile.languageapplication.management.localpreference.teacherpreference.TeacherPreferenceManager.FilterOptionTypes
import de.dortevo.university.mobile.languageapplication.management.localpreference.teacherpreference.toFilterOptionFrequencyPreference
import de.dortevo.university.mobile.languageapplication.management.localpreference.teacherpreference.toFilterOptions
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.common.FilterOptions
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.FilterDataParent
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.FilterListData
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.deepCopy
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import io.reactivex.rxjava3.subjects.PublishSubject
import org.jalvavo.instancefactory.Fi

class LearningProgressViewModel : BaseViewModel() {
    private val teacherPreferenceManager: TeacherPreferenceManager by lazy {
        Fi.get(TeacherPreferenceManager::class.java)
    }

    val currentFilterOption = PublishSubject.create<FilterOptions>()
    val filterDataList = PublishSubject.create<List<FilterDataParent>>()

    /**
     * Starts at WEEKLY and is replaced by the stored preference once fetchFilterDataFromPreference
     * runs.
     */
    private var _currentFilterOption: FilterOptions = FilterOptions.WEEKLY
    /**
     * Holds one parent with three rows, with WEEKLY checked by default.
     * fetchFilterDataFromPreference rewrites the checks in place, and onFilterApplied replaces the
     * whole list.
     */
    private var _filterDataList: List<FilterDataParent> = listOf(
        FilterDataParent(
            true,
            false,
            listOf(
                FilterListData(
                    ParameterizedMessage(R.string.student_progress_filter_weekly),
                    true,
                    FilterOptions.WEEKLY
                ),
                FilterListData(
                    ParameterizedMessage(R.string.student_progress_filter_monthly),
                    false,
                    FilterOptions.MONTHLY
                ),
                FilterListData(
                    ParameterizedMessage(R.string.student_progress_filter_quarterly),
                    false,
                    FilterOptions.QUARTERLY
                )
            )
        )
    )

    fun initialize() {
        fetchFilterDataFromPreference()
        val copiedList = _filterDataList.map { it.deepCopy() }
        currentFilterOption.onNext(_currentFilterOption)
        filterDataList.onNext(copiedList)
    }

    fun onFilterApplied(selectedItems: List<FilterDataParent>) {
        // Stores and emits copies made through deepCopy rather than the caller's instances.
        _filterDataList = selectedItems.map { it.deepCopy() }
        filterDataList.onNext(_filterDataList.map { it.deepCopy() })
        // Reads only the first parent and takes its first checked row. An empty list throws
        // IndexOutOfBoundsException, and a parent with no checked row throws
        // NoSuchElementException.
        val filterSelected = _filterDataList[0].childList.first { it.isChecked }.type

        // The choice is saved before it is emitted, so the next initialize restores it.
        teacherPreferenceManager.setTeacherFilterOption(
            FilterOptionTypes.STUDENT_PROGRESS_FREQUENCY,
            filterSelected.toFilterOptionFrequencyPreference()
        )
        _currentFilterOption = filterSelected
        currentFilterOption.onNext(filterSelected)
    }

    private fun fetchFilterDataFromPreference() {
        val getFrequencyTypeFromPreference =
            teacherPreferenceManager.getTeacherFilterOption(FilterOptionTypes.STUDENT_PROGRESS_FREQUENCY)

        // Checks exactly the rows whose preference value equals the stored one. For example, a
        // stored monthly value leaves only MONTHLY checked, and if nothing matches, every row is
        // left unchecked.
        _filterDataList.first().childList.forEach {
            it.isChecked = (it.type.toFilterOptionFrequencyPreference() == getFrequencyTypeFromPreference)
        }

        filterDataList.onNext(_filterDataList.map { it.deepCopy() })
        val frequencyType = getFrequencyTypeFromPreference.toFilterOptions()

        _currentFilterOption = frequencyType
        currentFilterOption.onNext(frequencyType)
    }
}
