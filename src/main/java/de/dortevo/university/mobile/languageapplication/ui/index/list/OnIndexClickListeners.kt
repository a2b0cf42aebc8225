/*
 * Callbacks for taps on a method, a content unit or a chapter, each receiving its data object.
 */
package de.dortevo.university.mobile.languageapplication.ui.index.list

import de.dortevo.university.mobile.languageapplication.ui.index.list.data.ChapterData
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.ContentUnitData
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.MethodData

interface OnIndexClickListeners {
    fun onMethodClicked(methodData: MethodData)
    fun onContentClicked(contentData: ContentUnitData)
    fun onChapterClicked(chapterData: ChapterData)

    /**
     * Receives the expanded row's on-screen x and y.
     */
    fun onSubjectOrChildViewsExpanded(position: IntArray)
}
