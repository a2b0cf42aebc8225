/*
 * Binds a right-side chat row: shows or hides the circular avatar and its border, sets the text
 * margin to match, fills or hides the bubble text and tints the bubble.
 */
package de.dortevo.university.consumerkit.slide.common.dialog

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.Text

class EndChatViewHolder(view: View) : DialogViewHolder(view) {
    private val endImage: ImageView = view.findViewById(R.id.endImage)
    private val endTextView: TextView = view.findViewById(R.id.endTextView)
    private val imageBorder: View = view.findViewById(R.id.imageBorder)

    fun bindData(data: ListItemData){
        if(data.image != null) {
            Image.loadCircularTo(data.image, endImage)
            setTextMargin(endTextView, true, ChatSide.RIGHT)
            endImage.isVisible = true
            imageBorder.isVisible = true
        }
        else {
            setTextMargin(endTextView, false, ChatSide.RIGHT)
            endImage.isVisible = false
            imageBorder.isVisible = false
        }
        // This marker text hides the bubble view instead of showing the marker.
        if (data.text == "%NO\\_BUBBLE%") {
            endTextView.isVisible = false
        }else{
            endTextView.isVisible = true
            Text.setText(data.text, endTextView)
        }
        // The tint is applied even when the bubble is hidden, with bubbleTint used as a colour
        // resource id.
        endTextView.backgroundTintList = ContextCompat.getColorStateList(
            endTextView.context,
            data.bubbleTint
        )
    }
}
