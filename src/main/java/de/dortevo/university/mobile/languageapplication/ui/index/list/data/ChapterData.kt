/*
 * Holds one chapter row of the index list. The two var flags can be changed after construction,
 * while its method rows are fixed once it is built.
 */
package de.dortevo.university.mobile.languageapplication.ui.index.list.data

import android.graphics.Bitmap

data class ChapterData(
    val id: Long? = null,
    val subjectId: Long? = null,
    val index : Int? = null,
    val section : String? = null,
    val title : String? = null,
    val description : String? = null,
    val iconUrl : String? = null,
    val iconBitmap : Bitmap? = null,
    val methodDataList : List<MethodData> = listOf(),
    var isExpanded : Boolean = false,
    var isAvailable : Boolean = false
)
