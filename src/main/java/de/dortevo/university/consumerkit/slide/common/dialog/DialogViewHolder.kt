/*
 * Base chat row holder that fades in its parentLayout view and sets a text view's horizontal
 * margin through a ConstraintSet. Both animation methods act on the same optional parent:
 * clearAnimation sets alpha back to 1 and removes its animator and listeners, so a fade started by
 * startAnimation does not stay half done.
 */
package de.dortevo.university.consumerkit.slide.common.dialog

import android.view.View
import android.view.animation.AccelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.util.getIntegerLong
import de.dortevo.university.consumerkit.util.removeAnimatorAndListeners

abstract class DialogViewHolder(val view: View): RecyclerView.ViewHolder(view) {
    /**
     * May be null; then both animation methods do nothing.
     */
    private val parent = view.findViewById<View?>(R.id.parentLayout)
    fun startAnimation(animationDuration: Long = getIntegerLong(view.context, R.integer.consumer_kit_show_animation)){
        parent?.apply {
            alpha = 0f
            animate().alpha(1f).setInterpolator(AccelerateInterpolator()).setDuration(animationDuration).start()
        }
    }

    fun clearAnimation(){
        parent?.alpha = 1f
        parent?.removeAnimatorAndListeners()
    }
    /**
     * The view's parent must be a ConstraintLayout or the cast throws; the margin goes on the END
     * edge for LEFT rows and the START edge otherwise, sized by hasIcon.
     */
    fun setTextMargin(view: View, hasIcon: Boolean, side: ChatSide) {
        val set = ConstraintSet()
        val layout = view.parent as ConstraintLayout
        set.clone(layout)
        val margin = if (hasIcon) view.resources.getDimensionPixelSize(R.dimen.consumer_kit_chat_text_with_icon_padding) else view.resources.getDimensionPixelSize(R.dimen.consumer_kit_chat_text_no_icon_padding)

        if (side == ChatSide.LEFT)
            set.setMargin(view.id, ConstraintSet.END, margin)
        else
            set.setMargin(view.id, ConstraintSet.START, margin)

        set.applyTo(layout)
    }
}
