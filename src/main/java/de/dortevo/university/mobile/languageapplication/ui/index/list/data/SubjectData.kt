/*
 * Builds SubjectData view rows from SubjectIndex entries and offers case-insensitive search over a
 * subject and its chapters. The description comes from a fixed level label chosen by the subject's
 * index, or else from the language name plus the title. The chapters are converted, then reordered
 * by sortChapterDataList. Labels are read through a weakly held Context; when get() returns null,
 * getTitleByIndex returns null and the language fallback is used.
 */
package de.dortevo.university.mobile.languageapplication.ui.index.list.data

import android.content.Context
import android.graphics.Bitmap
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Method
import de.dortevo.university.mobile.languageapplication.data.entity.index.SubjectIndex
import de.dortevo.university.mobile.languageapplication.tools.lazyWeakContext
import java.lang.ref.WeakReference

data class SubjectData(
    val title: String? = null,
    val description: String? = null,
    val chapterDataList: List<ChapterData> = emptyList(),
    var isExpanded: Boolean = false
)

private val context: WeakReference<Context> by lazyWeakContext()

/**
 * Indices 0 to 8 map to labels. Index 6 uses the jobs string with no argument, and the others pass
 * their number as the format argument of level_select_words. Any other index, including the -1
 * that a null index becomes, returns null.
 */
private fun getTitleByIndex(index: Int): String? {
    return when (index) {
        0 -> context.get()?.getString(R.string.level_select_words, 200)
        1 -> context.get()?.getString(R.string.level_select_words, 500)
        2 -> context.get()?.getString(R.string.level_select_words, 800)
        3 -> context.get()?.getString(R.string.level_select_words, 1000)
        4 -> context.get()?.getString(R.string.level_select_words, 1500)
        5 -> context.get()?.getString(R.string.level_select_words, 2000)
        6 -> context.get()?.getString(R.string.level_select_jobs)
        7 -> context.get()?.getString(R.string.level_select_words, 3000)
        8 -> context.get()?.getString(R.string.level_select_words, 4000)
        else -> null
    }
}

/**
 * Chapters are grouped by their section string and each group is sorted by index. Learning path
 * chapters are then laid out in runs of three, each run followed by one refresh chapter. Example:
 * L1 to L5 with R1 and R2 give L1 L2 L3 R1 L4 L5 R2.
 */
fun sortChapterDataList(list: List<ChapterData>): List<ChapterData> {
    val learningPath = mutableListOf<ChapterData>()
    val refreshSkills = mutableListOf<ChapterData>()
    val audioBooks = mutableListOf<ChapterData>()
    val tests = mutableListOf<ChapterData>()
    val otherSections = mutableListOf<ChapterData>()
    list.forEach { chapter ->
        when (chapter.section) {
            "LEARNING_PATH" -> learningPath.add(chapter)
            "REFRESH_SKILLS" -> refreshSkills.add(chapter)
            "SUBJECT_AUDIO_BOOKS" -> audioBooks.add(chapter)
            "TEST" -> tests.add(chapter)
            else -> otherSections.add(chapter)
        }
    }

    // Each sortBy is stable and is skipped for lists of zero or one element.
    if (learningPath.count() > 1) learningPath.sortBy { it.index }
    if (refreshSkills.count() > 1) refreshSkills.sortBy { it.index }
    if (audioBooks.count() > 1) audioBooks.sortBy { it.index }
    if (tests.count() > 1) tests.sortBy { it.index }
    if (otherSections.count() > 1) otherSections.sortBy { it.index }

    val sortedList = mutableListOf<ChapterData>()

    // Learning path chapters in groups of three, each group followed by one refresh chapter
    learningPath.removeFirstOrNull()?.let(sortedList::add)
    learningPath.removeFirstOrNull()?.let(sortedList::add)
    learningPath.removeFirstOrNull()?.let(sortedList::add)
    refreshSkills.removeFirstOrNull()?.let(sortedList::add)

    learningPath.removeFirstOrNull()?.let(sortedList::add)
    learningPath.removeFirstOrNull()?.let(sortedList::add)
    learningPath.removeFirstOrNull()?.let(sortedList::add)
    refreshSkills.removeFirstOrNull()?.let(sortedList::add)

    learningPath.removeFirstOrNull()?.let(sortedList::add)
    learningPath.removeFirstOrNull()?.let(sortedList::add)
    learningPath.removeFirstOrNull()?.let(sortedList::add)
    refreshSkills.removeFirstOrNull()?.let(sortedList::add)

    // At most ten learning path and three refresh chapters are placed here; any beyond those stay
    // in their lists and are not added to sortedList.
    learningPath.removeFirstOrNull()?.let(sortedList::add)

    // Tests come next, then audio books, then every unrecognised section, each group already
    // sorted by index.
    sortedList.addAll(tests)
    sortedList.addAll(audioBooks)
    sortedList.addAll(otherSections)

    return sortedList
}

/**
 * The title is passed through unchanged. A null chapterIndex yields an empty chapter list. When
 * the index has no label, the description becomes the mapped language name, a space and the title.
 */
fun SubjectIndex.toSubjectData(methods:List<Method>, methodNames: Map<String, String?>, bitmaps: Map<String, Bitmap?>, languagesMap:Map<String,String>): SubjectData {
    return SubjectData(
        this.title,
        getTitleByIndex(this.index ?: -1) ?: "${languagesMap[this.languageCode]} ${this.title}",
        sortChapterDataList(this.chapterIndex?.map { it.toChapterData(methods,methodNames, bitmaps) } ?: listOf()),
        false
    )
}

fun SubjectData.hasMatch(query: String): Boolean {
    // A match in either the title or the description is enough; a null field never matches.
    return this.title?.lowercase()?.contains(query.lowercase()) == true ||
            this.description?.lowercase()?.contains(query.lowercase()) == true
}

fun SubjectData.hasMatchIncludeChild(query: String): Boolean {
    return this.hasMatch(query)
            || this.chapterDataList.any { it.hasMatchIncludeChild(query) }
}

fun SubjectData.hasMatchOnlyChild(query: String): Boolean {
    // The subject's own title and description are ignored. Each chapter is tested with its
    // hasMatchIncludeChild rather than hasMatch.
    return this.chapterDataList.any { it.hasMatchIncludeChild(query) }
}
