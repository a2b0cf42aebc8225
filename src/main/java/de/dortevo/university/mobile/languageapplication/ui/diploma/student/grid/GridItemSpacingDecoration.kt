package de.dortevo.university.mobile.languageapplication.ui.diploma.student.grid

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves the given space (in pixels) around every grid item, half of it on each side, so that
 * neighbouring items are one full space apart.
 */
class GridItemSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val half = spacing / 2
        outRect.set(half, half, half, half)
    }
}
