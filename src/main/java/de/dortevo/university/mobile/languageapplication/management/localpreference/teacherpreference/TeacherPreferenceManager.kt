/*
 * Stores a teacher's chosen frequency for each filter type in private SharedPreferences, one int
 * ordinal per key. If the weak context is gone, preferences is null: setting does nothing and
 * getting yields WEEKLY.
 */
package de.dortevo.university.mobile.languageapplication.management.localpreference.teacherpreference

import android.content.Context
import android.content.SharedPreferences
import de.dortevo.university.mobile.languageapplication.tools.lazyWeakContext
import java.lang.ref.WeakReference

class TeacherPreferenceManager {
    private val context: WeakReference<Context> by lazyWeakContext()
    private val preferences: SharedPreferences? by lazy {
        this.context.get()
            ?.getSharedPreferences(
                TEACHER_LOCAL_PREFERENCE,
                Context.MODE_PRIVATE
            )
    }

    enum class FilterOptionTypes{
        GROUP_PROGRESS_FREQUENCY,
        STUDENT_PROGRESS_FREQUENCY,
        STUDENT_COMPARISON_FREQUENCY
    }

    enum class FilterOptionFrequency{
        WEEKLY,
        MONTHLY,
        QUARTERLY
    }

    fun setTeacherFilterOption(filterOptionType: FilterOptionTypes, filterOption: FilterOptionFrequency) {
        // apply writes to disk asynchronously, while later reads see the new value at once.
        preferences?.edit()
            ?.putInt(
                getPreferenceKey(filterOptionType), filterOption.ordinal)
            ?.apply()
    }

    fun getTeacherFilterOption(filterOptionType: FilterOptionTypes): FilterOptionFrequency{
        val filterFrequencyIndex =  preferences?.getInt(
            getPreferenceKey(filterOptionType),
            0)?: 0

        // The index must lie within 0 to 2; setTeacherFilterOption only stores ordinals in that
        // range, and an absent key gives 0, which is WEEKLY.
        return FilterOptionFrequency.entries[filterFrequencyIndex]
    }

    private fun getPreferenceKey(filterOptionType: FilterOptionTypes): String {
        // For example, GROUP_PROGRESS_FREQUENCY gives
        // KEY_TEACHER_FILTER_OPTION_GROUP_PROGRESS_FREQUENCY.
        return "${KEY_TEACHER_FILTER_OPTION}_${filterOptionType.name}"
    }

    companion object {
        const val TEACHER_LOCAL_PREFERENCE = "TEACHER_LOCAL_PREFERENCE"
        const val KEY_TEACHER_FILTER_OPTION = "KEY_TEACHER_FILTER_OPTION"
    }
}
