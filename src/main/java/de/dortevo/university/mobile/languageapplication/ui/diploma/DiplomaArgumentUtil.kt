/*
 * Builds the localized texts and a file name that the diploma screen receives for a finished
 * subject level. valuesToPass resolves each string through getStringForLocale in the requested UI
 * language. It picks the level wording from the subject's index using two parallel lists, and
 * stamps today's date. Both dates use one fixed pattern, but the file-name date uses an English
 * locale so the name does not change with the UI language.
 */
package de.dortevo.university.mobile.languageapplication.ui.diploma

import android.content.Context
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.ui.util.getLocaleForCode
import de.dortevo.university.mobile.languageapplication.ui.util.getStringForLocale
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DiplomaArgumentUtil {

    /**
     * Shared by the displayed completion date and the file-name prefix, so both read year, month,
     * day.
     */
    private const val DATE_FORMAT = "yyyy-MM-dd"

    /**
     * Indexed by Subject.index in step with learnedList, so both lists must stay the same length
     * and order; an index below 0 or above 8 throws IndexOutOfBoundsException.
     */
    private val wordCountList = listOf(200, 500, 800, 1000, 1500, 2000, -1, 3000, 4000)
    /**
     * Same positions as wordCountList: index 3 gives diploma_level_1000 here and 1000 there.
     */
    private val learnedList     = listOf(R.string.diploma_level_200, R.string.diploma_level_500, R.string.diploma_level_800,
                                         R.string.diploma_level_1000, R.string.diploma_level_1500, R.string.diploma_level_2000,
                                         R.string.empty_string, R.string.diploma_level_3000, R.string.diploma_level_4000)

    /**
     * Builds the localized values passed to the diploma screen
     */
    fun valuesToPass(context: Context, androidUiStringCode: String, selectedSubjectLevel: Subject,
                     studentName: String?,
                     completedOnDateFormatted: String? = null): HashMap<String, Serializable> {
        // The course name comes from the subject's predefined content language but is rendered in
        // the UI language.
        val languageCourseLocalized =
            getStringForLocale(context,
                Languages.getPredefinedContentLanguage(selectedSubjectLevel.language).name.getStringId(),
                androidUiStringCode, null)
        val levelTitleLocalized =
            getStringForLocale(context, R.string.diploma_level, androidUiStringCode, null)
        val levelLocalizedWords = getLevelWords(context, selectedSubjectLevel, androidUiStringCode)
        val dateLocalized = getDateLocalized(context, androidUiStringCode)
        val headerLocalized = getStringForLocale(context, R.string.diploma_header, androidUiStringCode, null)
        val introLocalized = getStringForLocale(context, R.string.diploma_intro, androidUiStringCode, null)
        // A completion date formatted by the caller takes priority; without one, today's date in
        // the UI locale is used.
        val passedLocalized = getStringForLocale(context, R.string.diploma_successfully_passed,
                androidUiStringCode, completedOnDateFormatted ?: dateLocalized)
        // Yields "<course> <level words> - <level label> <subject title>", with single spaces
        // between the parts.
        val titleLocalized = "$languageCourseLocalized $levelLocalizedWords - $levelTitleLocalized " +
                selectedSubjectLevel.title
        // The details string is filled with the learned-level sentence, which itself already
        // contains the course name.
        val detailLocalized = getStringForLocale(context, R.string.diploma_details, androidUiStringCode,
                                getLevelWordsForLanguages(context,
                                    selectedSubjectLevel, androidUiStringCode,
                                    languageCourseLocalized))
        val teacherLocalized = getStringForLocale(context, R.string.diploma_teacher_name_designation,
                androidUiStringCode, null)

        // A null or blank name becomes "anonymous" only in the file name; the map's student name
        // entry falls back to an empty string instead.
        val studentNameOrAnonymous = if (studentName.isNullOrBlank()) "anonymous" else studentName
        // The English-locale date prefix keeps file names ordered by day whatever the UI language.
        val diplomaFileName = getDateRoot() + "_" + headerLocalized + "_Languages_" +
                    languageCourseLocalized + " " + selectedSubjectLevel.title + " " +
                    studentNameOrAnonymous
        return hashMapOf(
                "diplomaHeader" to headerLocalized,
                "diplomaIntro" to introLocalized,
                "diplomaStudentName" to (studentName ?: ""),
                "diplomaPassed" to passedLocalized,
                "diplomaTitle" to titleLocalized,
                "diplomaDetails" to detailLocalized,
                "diplomaTeacher" to teacherLocalized,
                "diplomaFileName" to diplomaFileName,
                "diplomaIsRtl" to Languages.isRTLCourseLanguage(androidUiStringCode)
        )
    }

    /**
     * Today's date with the fixed pattern, but symbols follow the UI locale, so the digits may
     * differ from getDateRoot's.
     */
    private fun getDateLocalized(context: Context, androidUiStringCode: String): String {
        val sdf = SimpleDateFormat(DATE_FORMAT, getLocaleForCode(context, androidUiStringCode))
        return sdf.format(Date())
    }

    private fun getDateRoot(): String {
        // Avoid locale specific date representation
        val sdf = SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH)
        return sdf.format(Date())
    }

    private fun getLevelWords(context: Context, selectedSubject: Subject,
                              androidUiStringCode: String): String {
        // Index 6 is the jobs level, which gets a fixed jobs label instead of a word count.
        return if (selectedSubject.index == 6) {
            // Jobs
            getStringForLocale(context, R.string.level_select_jobs, androidUiStringCode, null)
        } else {
            // Any other index inserts its word count, so index 1 supplies 500.
            getStringForLocale(context, R.string.level_select_words, androidUiStringCode,
                    wordCountList[selectedSubject.index])
        }
    }

    private fun getLevelWordsForLanguages(context: Context, selectedSubject: Subject,
                                          androidUiStringCode: String,
                                          languageCourseLocalized: String): String {
        // Same jobs check as getLevelWords, so the details line for index 6 also shows the jobs
        // label.
        if (selectedSubject.index == 6) {
            // Jobs
            return getStringForLocale(context, R.string.level_select_jobs, androidUiStringCode, null)
        }

        return getStringForLocale(context, learnedList[selectedSubject.index],
                androidUiStringCode, languageCourseLocalized)
    }
}
