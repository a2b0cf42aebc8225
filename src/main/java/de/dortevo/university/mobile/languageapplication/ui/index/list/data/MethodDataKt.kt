/*
 * Turns a map from method key to content index entries into a list of MethodData rows sorted by
 * index. Each row takes its image, title and index from lookups keyed by the same key. Search
 * helpers compare a query with the method title and its content entries, ignoring case.
 */
@file:JvmName("MethodDataKt")

package de.dortevo.university.mobile.languageapplication.ui.index.list.data

import android.graphics.Bitmap

import de.dortevo.university.mobile.languageapplication.data.entity.Method
import de.dortevo.university.mobile.languageapplication.data.entity.index.ContentIndex

/**
 * Example: keys "read" (Method index 2), "Test" and "x" (no matching Method) give the order x (0),
 * read (2), Test (999). A key missing from the bitmaps or methodNames map gets a null image or
 * title.
 */
fun Map<String, List<ContentIndex>>.toMethodList(
    methods: List<Method>,
    methodNames: kotlin.collections.Map<String, String?>,
    bitmaps: Map<String, Bitmap?>
): List<MethodData> {
    val result = mutableListOf<MethodData>()
    this.forEach { (key, contentIndexList) ->
        val methodImageBitmap: Bitmap? = bitmaps[key]
        val methodName: String? = methodNames[key]
        // The "test" method is always sorted last
        val methodIndex: Int? = if (key.lowercase() == "test") {
            999
        } else {
            methods.find { method ->
                method.name == key
            }?.index ?: 0
        }
        result.add(
            MethodData(
                imageBitmap = methodImageBitmap,
                title = methodName,
                keyName = key,
                index = methodIndex,
                contentDataList = contentIndexList.map { contentIndex ->
                    contentIndex.toContentData()
                },
                isExpanded = false
            )
        )
    }
    if (result.size > 1) {
        // sortBy is stable, so methods with the same index keep the order in which the map
        // iterates them.
        result.sortBy { it.index }
    }

    return result
}

fun MethodData.hasMatch(query: String): Boolean {
    // A null title never matches. An empty query matches every non-null title, because
    // contains("") is true.
    return this.title?.lowercase()?.contains(query.lowercase()) == true
}

fun MethodData.hasMatchIncludeChild(query: String): Boolean {
    return this.hasMatch(query) || this.contentDataList.any { it.hasMatch(query) }
}

fun MethodData.hasMatchOnlyChild(query: String): Boolean {
    // The method's own title is ignored here, so only content entries decide the result.
    return this.contentDataList.any { it.hasMatch(query) }
}
