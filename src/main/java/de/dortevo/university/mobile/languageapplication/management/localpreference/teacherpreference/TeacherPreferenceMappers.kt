/*
 * Converts between the UI's FilterOptions and the stored FilterOptionFrequency, pairing the three
 * names both share.
 */
package de.dortevo.university.mobile.languageapplication.management.localpreference.teacherpreference

import de.dortevo.university.mobile.languageapplication.management.localpreference.teacherpreference.TeacherPreferenceManager.FilterOptionFrequency
import de.dortevo.university.mobile.languageapplication.ui.common.FilterOptions

fun FilterOptions.toFilterOptionFrequencyPreference(): FilterOptionFrequency {
    return when(this){
        FilterOptions.WEEKLY -> {
            FilterOptionFrequency.WEEKLY
        }
        FilterOptions.MONTHLY -> {
            FilterOptionFrequency.MONTHLY
        }
        FilterOptions.QUARTERLY -> {
            FilterOptionFrequency.QUARTERLY
        }
        else -> {
            // Any other FilterOptions value is stored as WEEKLY, so reading it back returns WEEKLY
            // rather than the original option.
            FilterOptionFrequency.WEEKLY
        }
    }
}

fun FilterOptionFrequency.toFilterOptions(): FilterOptions {
    // There is no else branch, so a new FilterOptionFrequency constant will not compile until it
    // gets a branch here.
    return when(this){
        FilterOptionFrequency.WEEKLY -> {
            FilterOptions.WEEKLY
        }
        FilterOptionFrequency.MONTHLY -> {
            FilterOptions.MONTHLY
        }
        FilterOptionFrequency.QUARTERLY -> {
            FilterOptions.QUARTERLY
        }
    }
}
