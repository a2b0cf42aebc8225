package de.dortevo.university.mobile.languageapplication.ui.retrylrsprogressfailed

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed

/**
 * Entry of RetryLrsProgressFailedAdapter. Contains info to display an item and to support retries.
 *
 * @param color color value to use for entry icon.
 * @param type value to differentiate between types of entries. One of the [TYPE_*] values.
 * @param title title for entry.
 * @param regularItems list of items that are waiting for first attempt.
 * @param failedItems list of failed items for this entry. Only relevant if this is an entry for failed items.
 * @param itemsCount count of regular or failed items. Use size of regularItems or failedItems depending on type.
 */
data class RetryLrsProgressFailedEntry(
    val color: Int,
    val type: Int,
    val title: String,
    val regularItems: List<LrsProgress>,
    val failedItems: List<LrsProgressFailed>,
    val itemsCount: Int,
) {

    /**
     * TYPE_WAITING entries use regularItems; all other types use failedItems.
     */
    companion object {
        const val TYPE_WAITING = 0
        const val TYPE_FAILED_TODAY = 1
        const val TYPE_FAILED_LAST_WEEK = 2
        const val TYPE_FAILED_LAST_MONTH = 3
        const val TYPE_FAILED_OLDER = 4
    }

    /**
     * Waiting entry with color 0 and an empty title; itemsCount follows the list, e.g. 3 items
     * gives 3.
     */
    constructor(regularItems: List<LrsProgress>) : this(
        0, TYPE_WAITING, "", regularItems, emptyList(), regularItems.size
    )

    /**
     * The type is expected to be a TYPE_FAILED_* value; regularItems stays empty and itemsCount
     * equals failedItems.size.
     */
    constructor(type: Int, failedItems: List<LrsProgressFailed>) : this(
        0, type, "", emptyList(), failedItems, failedItems.size
    )
}
