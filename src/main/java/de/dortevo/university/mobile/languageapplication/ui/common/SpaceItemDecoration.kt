/*
 * Adds a fixed inset to all four sides of each list item.
 */
package de.dortevo.university.mobile.languageapplication.ui.common

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Puts the given space (px) around every item.
 */
class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Neighbours each add their own space, so with space 8 two items sit 16 px apart while
        // list edges get 8.
        outRect.set(space, space, space, space)
    }
}
