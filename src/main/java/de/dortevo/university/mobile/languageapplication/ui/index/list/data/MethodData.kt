package de.dortevo.university.mobile.languageapplication.ui.index.list.data

import android.graphics.Bitmap

/**
 * 方法类的数据填充
 */
data class MethodData(
        val imageBitmap: Bitmap? = null,
        val title: String? = null,
        val keyName: String? = null,
        val index: Int? = null,
        val contentDataList: List<ContentUnitData> = emptyList(),
        var isExpanded: Boolean = false
)
