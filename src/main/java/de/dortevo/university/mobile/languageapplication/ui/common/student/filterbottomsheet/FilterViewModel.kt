/*
 * Passes filter groups to the bottom sheet through an RxJava subject. Both initialize and
 * changeData replace the held list and emit it at once. A later subscriber does not receive
 * earlier lists.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel

import io.reactivex.rxjava3.subjects.PublishSubject

class FilterViewModel : BaseViewModel() {

    val filterListData = PublishSubject.create<List<FilterDataParent>>()

    /**
     * toMutableList copies only the list itself, so the groups inside are the same objects the
     * caller passed in.
     */
    private var _filterDataList: MutableList<FilterDataParent> = mutableListOf()

    fun initialize(filterListData: List<FilterDataParent>) {
        _filterDataList = filterListData.toMutableList()
        processData()
    }

    fun changeData(newList: List<FilterDataParent>) {
        _filterDataList = newList.toMutableList()
        processData()
    }

    private fun processData() {
        filterListData.onNext(_filterDataList)
    }

}
