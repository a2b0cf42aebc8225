/*
 * Holds one filter group: its child entries and flags for single or empty selection.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet

data class FilterDataParent(
    val singleSelection: Boolean,
    val allowEmptySelection: Boolean,
    var childList: List<FilterListData>
)
