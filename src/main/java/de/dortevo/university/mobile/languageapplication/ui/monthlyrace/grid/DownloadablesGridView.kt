/*
 * A two-column GridLayout that rebuilds one DownloadableView per item on each setData call and
 * forwards tile clicks to the listener given to setClickListener.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace.grid

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.GridLayout
import de.dortevo.university.mobile.languageapplication.R

class DownloadablesGridView(context: Context, attributeSet: AttributeSet) :
    GridLayout(context, attributeSet) {

    /**
     * Read when a tile is clicked, so a listener set after setData still works; while null, clicks
     * do nothing.
     */
    private var clickListener: OnContentClickListener? = null

    init {
        columnCount = 2
        rowCount = UNDEFINED
    }

    fun setData(content: List<DownloadableTypeViewData>) {
        // Clears the old tiles so repeated calls replace the grid rather than append to it.
        this.removeAllViews()

        content.forEach { type ->
            val view = DownloadableView(context, null)
            view.setData(type)
            view.layoutParams = adjustLayout(content.size)

            view.setOnClickListener {
                clickListener?.onClickContent(type)
            }

            this.addView(view)
        }
    }

    fun setClickListener(clickListener: OnContentClickListener) {
        this.clickListener = clickListener
    }

    /**
     * For 1 item, the tile gets a fixed pixel width and no weights. For 2 items, width 0 with
     * column weight 1 splits the row evenly. For 3 or more, rows are weighted too.
     */
    private fun adjustLayout(listSize: Int): LayoutParams {
        val isSingle = listSize == 1
        val isLessThanLine = listSize <= 2

        return LayoutParams().apply {
            val width =
                if (isSingle) resources.getDimensionPixelSize(R.dimen.monthly_race_downloadable_size) else 0

            this.width = width
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            columnSpec = if (isSingle) spec(UNDEFINED) else spec(UNDEFINED, 1f)
            rowSpec = if (isLessThanLine) spec(UNDEFINED) else spec(UNDEFINED, 1f)
        }
    }

}
