/*
 * Binds one ListItemData to a left-side chat row: an optional circular image with its border, a
 * text bubble whose margin depends on the image, and a bubble tint.
 */
package de.dortevo.university.consumerkit.slide.common.dialog

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.Text

class StartChatViewHolder(view: View) : DialogViewHolder(view) {
    private val startImage: ImageView = view.findViewById(R.id.startImage)
    private val startTextView: TextView = view.findViewById(R.id.startTextView)
    private val imageBorder: View = view.findViewById(R.id.imageBorder)

    fun bindData(data: ListItemData) {
        // Each branch sets the image, border and margin together, so nothing from an earlier bind
        // of this holder remains.
        if(data.image != null) {
            Image.loadCircularTo(
                imageData = data.image,
                imageView = startImage
            )
            setTextMargin(startTextView, hasIcon = true, side =  ChatSide.LEFT)
            startImage.visibility = View.VISIBLE
            imageBorder.visibility = View.VISIBLE
        } else {
            startImage.visibility = View.GONE
            imageBorder.visibility = View.GONE
            setTextMargin(startTextView, hasIcon = false, side =  ChatSide.LEFT)
        }
        // Text exactly equal to this literal hides the bubble; any other text, empty included, is
        // shown.
        if(data.text == "%NO\\_BUBBLE%") startTextView.visibility = View.GONE
        else {
            startTextView.visibility = View.VISIBLE
            Text.setText(
                text = data.text,
                textView = startTextView
            )
        }
        // The tint is applied in both cases, so a hidden bubble still gets the data's colour.
        startTextView.backgroundTintList =
            ContextCompat.getColorStateList(startTextView.context, data.bubbleTint)
    }
}
