package de.dortevo.university.mobile.languageapplication.ui.downloads.list

/**
 * Holds only subject status data
 */
data class DownloadsStatus(
    val subjectId: Long,
    val status: String,
    val icon: Int,
    val autoHide: Boolean
) : DownloadsPayloadable
