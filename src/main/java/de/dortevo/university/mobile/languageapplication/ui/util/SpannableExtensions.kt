/*
 * Adds spans to a SpannableString at the first occurrence of a substring and returns the same
 * string, so calls can be chained. Two variants attach a ClickableSpan with no underline that
 * cancels pending input before it calls the listener. One of them holds the listener only weakly
 * and the other holds it strongly. A third variant sets a foreground color.
 */
package de.dortevo.university.mobile.languageapplication.ui.util

import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.annotation.ColorInt

import java.lang.ref.WeakReference

fun SpannableString.clickSafe(
    clickablePart: String,
    onClickListener: () -> Unit,
): SpannableString = apply {
    // The span keeps only a weak reference, so it does not keep the listener alive; once the
    // listener is collected, a click does nothing.
    val onClickWeakListener = WeakReference(onClickListener)

    val clickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            // Stops queued input events and any pending long press on the widget from firing after
            // this click.
            widget.cancelPendingInputEvents()
            widget.cancelLongPress()

            val listener = onClickWeakListener.get()
            listener?.invoke()
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }

    // Only the first match gets the span; an absent part gives index -1, which setSpan rejects.
    val clickableStartIndex = this.indexOf(clickablePart)
    setSpan(clickableSpan, clickableStartIndex, clickableStartIndex + clickablePart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun SpannableString.clickNotSafe(
    clickablePart: String,
    onClickListener: () -> Unit,
): SpannableString = apply {
    val clickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            widget.cancelPendingInputEvents()
            widget.cancelLongPress()

            onClickListener()
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }

    val clickableStartIndex = this.indexOf(clickablePart)
    setSpan(clickableSpan, clickableStartIndex, clickableStartIndex + clickablePart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun SpannableString.color(
    @ColorInt color: Int,
    colorPart: String,
): SpannableString = apply {
    val colorStartIndex = this.indexOf(colorPart)

    val colorSpan = ForegroundColorSpan(color)
    setSpan(colorSpan, colorStartIndex, colorStartIndex + colorPart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}
