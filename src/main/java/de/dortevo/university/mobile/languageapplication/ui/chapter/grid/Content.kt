/*
 * Grid item that wraps one ContentUnitGroup so it can be displayed.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter.grid

import de.dortevo.university.mobile.languageapplication.ui.publishable.ContentUnitGroup

data class Content(val data: ContentUnitGroup) : DisplayableItem
