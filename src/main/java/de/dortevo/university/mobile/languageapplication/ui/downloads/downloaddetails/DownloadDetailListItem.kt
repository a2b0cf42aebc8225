/*
 * Models one row of a download details list by pairing which downloadable item it is with its
 * update status and a changeable in-progress flag.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads.downloaddetails

/**
 * As a data class, equals and hashCode include the mutable downloadInProgress, so changing it
 * changes equality.
 */
data class DownloadDetailListItem(
        val status: Status,
        var downloadInProgress: Boolean = false,
        val type: ItemType
) {
    enum class Status {
        CHECKING_UPDATE,
        UPDATED,
        UPDATE_AVAILABLE,
        UPDATING,
        ERROR,
        NONE
    }

    enum class ItemType {
        AVATAR,
        APK,
        KEYBOARDS,
        DOWNLOADABLES,
        WRAPPERS,
        AUDIO_FEEDBACK,
        GAME_PACKS
    }
}
