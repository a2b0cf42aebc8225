/*
 * Receives grid clicks on a content group, the test cell and the personal coach cell.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter.grid

import de.dortevo.university.mobile.languageapplication.ui.publishable.ContentUnitGroup

interface OnContentClickListener {
  fun onClickContent(content: ContentUnitGroup)
  fun onClickTest()
  fun onClickPersonalCoach()
}
