/*
 * Draws one row of the updates list, expanded or collapsed, and flips that state on each click.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads.update

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun MainListComponentItem(index: Int, expandedSubjectId: Long?, dataList: List<DownloadsData>) {
    // A row starts expanded only when a non-null expandedSubjectId equals its subject id; index
    // must lie within dataList.
    val isSelected = expandedSubjectId != null && expandedSubjectId == dataList.get(index).subjectId

    // Remembered without a key, so a later change to expandedSubjectId does not re-expand or
    // collapse a row already shown.
    val isExpandedState = remember { mutableStateOf(isSelected) }

    val isExpanded = isExpandedState.value

    ListItemComponent(
        Modifier.clickable {
            isExpandedState.value = !isExpandedState.value
        },
        isExpanded,
        dataList[index].heading,
        dataList[index].subHeading,
        dataList[index].childData
    )
}
