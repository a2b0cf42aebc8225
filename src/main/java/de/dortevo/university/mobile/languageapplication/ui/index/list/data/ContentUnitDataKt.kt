/*
 * Converts ContentIndex entities into list rows and tests them against a search query.
 */
package de.dortevo.university.mobile.languageapplication.ui.index.list.data

import de.dortevo.university.mobile.languageapplication.data.entity.index.ContentIndex

/**
 * Null keywords become an empty list, so hasMatch can iterate keyWords directly.
 */
fun ContentIndex.toContentData(): ContentUnitData {
    return ContentUnitData(
        id = id,
        chapterId = chapterId,
        subjectId = subjectId,
        title = title,
        method = method,
        keyWords = keywords?: listOf()
    )
}

/**
 * A null title falls through to the keywords, and an empty query matches whenever a title or any
 * keyword exists.
 */
fun ContentUnitData.hasMatch(query: String) : Boolean {
    if(title?.lowercase()?.contains(query.lowercase()) == true){
        return  true
    }else if(keyWords.any { it.lowercase().contains(query.lowercase()) }){
        return true
    }
    return  false
}
