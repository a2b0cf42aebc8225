/*
 * One subject's update entry, listing its changes and the subject id used to preselect it.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads.update

data class DownloadsData(
    val heading: String,
    val subHeading: String,
    val childData: List<DownloadsChildData> = emptyList(),
    val subjectId: Long
)
