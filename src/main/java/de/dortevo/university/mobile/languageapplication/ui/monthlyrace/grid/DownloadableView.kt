/*
 * A RelativeLayout that inflates one tile layout into itself and shows a
 * DownloadableTypeViewData's title and icon.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace.grid

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import de.dortevo.university.mobile.languageapplication.R

class DownloadableView(context: Context, attributeSet: AttributeSet?) :
    RelativeLayout(context, attributeSet) {

    init {
        inflate(context, R.layout.gridview_item_downloadable, this)
    }

    /**
     * Declared after the init block because initialisers run in order, so findViewById only finds
     * the children once inflate has run.
     */
    private val ui = UI()

    fun setData(content: DownloadableTypeViewData) {
        ui.title.text = content.typeTitle
        ui.image.setImageBitmap(content.icon)
    }

    private inner class UI {
        val title: TextView = findViewById(R.id.title)
        val image: ImageView = findViewById(R.id.image)
    }
}
