/*
 * Holds one filter entry: its title message, its checked state and the option it stands for.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet

import de.dortevo.university.mobile.languageapplication.ui.common.FilterOptions
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

data class FilterListData(
    val title: ParameterizedMessage,
    var isChecked: Boolean,
    val type: FilterOptions,
)
