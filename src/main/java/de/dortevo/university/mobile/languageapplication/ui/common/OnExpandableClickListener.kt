package de.dortevo.university.mobile.languageapplication.ui.common

/**
 * Highest representation for onClick method
 */
interface OnExpandableClickListener {
    /**
     * click action
     *
     * @param itemId id of the clicked item
     */
    fun onItemClick(itemId: Long)
}
