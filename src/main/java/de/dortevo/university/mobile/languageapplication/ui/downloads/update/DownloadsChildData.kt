/*
 * Describes one change inside an update entry: heading, subheading and whether it was added,
 * deleted or modified.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads.update

data class DownloadsChildData(
    val heading: String,
    val subHeading: String,
    val updateType: UpdatedType
) {
    enum class UpdatedType {
        ADDED,
        DELETED,
        MODIFIED
    }
}
