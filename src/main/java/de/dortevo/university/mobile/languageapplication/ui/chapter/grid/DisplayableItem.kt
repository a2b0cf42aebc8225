/*
 * Defines the four kinds of grid cell and turns content groups into the flat, row-padded list the
 * grid adapter shows, where each item's id equals its position.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter.grid

import de.dortevo.university.mobile.languageapplication.ui.publishable.ContentUnitGroup

sealed interface DisplayableItem {

  val isVisible: Boolean

  val id: Int

  companion object {

    /**
     * Example with four groups and the coach enabled: five items are chunked into rows of three
     * and two, the last row gets one Empty and then Progress, giving seven items with ids 0 to 6.
     * With no groups and no coach there are no rows, so the result is empty and has no Progress
     * item.
     */
    fun mapToGridData(data: List<ContentUnitGroup>, personalCoachEnabled: Boolean): List<DisplayableItem> {
      return data
        .mapIndexed { index, item -> Content(id = index, data = item) }
        .let { list ->
          when (personalCoachEnabled) {
            true -> list.plus(PersonalCoach(id = 0, enabled = true))
            false -> list
          }
        }
        .chunked(GridAdapter.NR_OF_COLUMNS)
        // pad the last row with empty items and append the progress item
        .let { rows ->
          rows.mapIndexed { index, list ->
            if (index == rows.lastIndex) {
              val empty = List(GridAdapter.NR_OF_COLUMNS - list.size) { Empty(id = 0) }
              // Progress starts hidden with score -1.0, and the padding puts it at the start of a
              // new row.
              val progress = Progress(id = 0, score = -1.0, isVisible = false)
              list + empty + progress
            } else {
              list
            }
          }
        }
        .flatten()
        // number all items by their position in the grid
        .mapIndexed { index, item ->
          when (item) {
            is Empty -> item.copy(id = index)
            is Content -> item.copy(id = index)
            is PersonalCoach -> item.copy(id = index)
            is Progress -> {
              item.copy(id = index)
            }
          }
        }
    }
  }

  data class Content(override val id: Int, val data: ContentUnitGroup, override val isVisible: Boolean = true) : DisplayableItem

  data class Progress(override val id: Int, val score: Double, override val isVisible: Boolean) : DisplayableItem

  data class Empty(override val id: Int, override val isVisible: Boolean = true) : DisplayableItem

  /**
   * Visibility follows enabled.
   */
  data class PersonalCoach(override val id: Int, val enabled: Boolean) : DisplayableItem {

    override val isVisible: Boolean
      get() = enabled
  }
}
