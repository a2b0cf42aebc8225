package de.dortevo.university.mobile.languageapplication.ui.contentunitsgroup.list

/**
 * Marker interface with no members for items in this list.
 */
interface SubItem
