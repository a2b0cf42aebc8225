/*
 * Turns ChapterIndex entities into expandable list rows and decides which rows match a search
 * query, by the chapter's own text, by its methods, or by both.
 */
package de.dortevo.university.mobile.languageapplication.ui.index.list.data

import android.graphics.Bitmap

import de.dortevo.university.mobile.languageapplication.data.entity.Method
import de.dortevo.university.mobile.languageapplication.data.entity.index.ChapterIndex

/**
 * Bitmaps are looked up by key, so for id 7 the key is "chapter-7", and a missing key gives a null
 * icon; every row starts collapsed.
 */
fun ChapterIndex.toChapterData(
    methods : List<Method>,
    methodNames: Map<String, String?>,
    bitmaps : Map<String, Bitmap?>
): ChapterData {
    return ChapterData(
        id = id,
        subjectId = subjectId,
        index = index,
        section = section,
        // the chapter number is shown as title, the chapter's own title as description
        title = index.toString(),
        description = title,
        iconUrl = iconUrl,
        iconBitmap = bitmaps["chapter-$id"],
        methodDataList = contentUnitsByMethodIndex.toMethodList(
            methods = methods,
            methodNames = methodNames,
            bitmaps = bitmaps
        ),
        isExpanded = false,
        isAvailable = isAvailable
    )
}

/**
 * Case-insensitive substring test on title, then description; null fields never match, and an
 * empty query matches any non-null field.
 */
fun ChapterData.hasMatch(query: String) : Boolean{
    if(title?.lowercase()?.contains(query.lowercase()) == true){
        return true
    }
    if(description?.lowercase()?.contains(query.lowercase()) == true){
        return true
    }
    return  false
}

fun ChapterData.hasMatchIncludeChild(query: String) : Boolean {
    if(hasMatch(query)){
        return  true
    }else if(methodDataList.any { it.hasMatchIncludeChild(query) }){
        return true
    }
    return  false
}

/**
 * Ignores the chapter's own text, so with no methods it returns false.
 */
fun ChapterData.hasMatchOnlyChild(query: String) : Boolean {
    return methodDataList.any { it.hasMatchIncludeChild(query) }
}
