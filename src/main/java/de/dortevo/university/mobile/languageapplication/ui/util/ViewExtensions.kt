package de.dortevo.university.mobile.languageapplication.ui.util

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

import androidx.annotation.LayoutRes

/**
 * Runs body synchronously when the view has already been laid out, otherwise once after the next
 * layout pass.
 */
fun View.watchLayoutOnce(body: (View) -> Unit) {
    if (isLaidOut) body(this)
    else {
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                body(this@watchLayoutOnce)
            }
        })
    }
}

fun View.hideSoftKeyboard() {
    context.getSystemService(Context.INPUT_METHOD_SERVICE)?.let { manager ->
        (manager as InputMethodManager).hideSoftInputFromWindow(this.windowToken, 0)
    }
}

fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

/**
 * Fades the view in and makes it visible.
 */
fun View.showWithAnimation() {
    animate().cancel()
    if (visibility != View.VISIBLE) {
        alpha = 0f
        visibility = View.VISIBLE
    }
    animate().alpha(1f).setDuration(ANIMATION_DURATION).setListener(null)
}

/**
 * Fades the view out, then hides it (GONE).
 */
fun View.hideWithAnimation() {
    animate().cancel()
    animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction {
        visibility = View.GONE
        alpha = 1f
    }
}

/**
 * Sets the theme's bounded ripple as the background, so a touch shows feedback.
 */
fun View.addRippleBackground() {
    val outValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    setBackgroundResource(outValue.resourceId)
}

private const val ANIMATION_DURATION = 200L
