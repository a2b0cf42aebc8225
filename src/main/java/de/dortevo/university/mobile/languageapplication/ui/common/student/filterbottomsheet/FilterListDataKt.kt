/*
 * Copies a filter group and each child entry, so changing isChecked on the copy leaves the source
 * unchanged.
 */
@file:JvmName("FilterListDataKt")

package de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet

fun FilterDataParent.deepCopy(): FilterDataParent {
    val childListCopy = childList.map { it.copy() }
    return this.copy(childList = childListCopy)
}
