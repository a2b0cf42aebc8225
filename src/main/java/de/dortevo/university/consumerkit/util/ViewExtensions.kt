/*
 * Extension functions for Android views. They can defer work until the next layout or draw, show
 * or hide the soft keyboard, inflate layouts, apply colors and backgrounds from resources, detach
 * a view and show a message dialog. Each acts only on its receiver and the observer or system
 * service it reaches, with no state shared between them.
 */
package de.dortevo.university.consumerkit.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

/**
 * If the view is already laid out, body runs at once; otherwise it waits for the next global
 * layout pass.
 */
fun View.watchLayoutOnce(body: (View) -> Unit) {
    if (isLaidOut) body(this)
    else {
        val observer = viewTreeObserver
        observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener before calling body makes body run once.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                body(this@watchLayoutOnce)
            }
        })
    }
}

fun View.doOnPreDraw(action: (View) -> Unit) {
    val vto: ViewTreeObserver = viewTreeObserver
    vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            action(this@doOnPreDraw)
            // Using an observer that is no longer alive throws, so the view's current observer is
            // used instead.
            if (vto.isAlive) {
                vto.removeOnPreDrawListener(this)
            } else {
                viewTreeObserver.removeOnPreDrawListener(this)
            }
            // Returning true lets the pending draw go ahead.
            return true
        }
    })
}

fun View.hideSoftKeyboard() {
    context.getSystemService(Context.INPUT_METHOD_SERVICE)?.let { manager ->
        (manager as InputMethodManager).hideSoftInputFromWindow(this.windowToken, 0)
    }
}

fun View.showSoftKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
        InputMethodManager.SHOW_FORCED,
        0
    )
}

fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

fun View.removeAnimatorAndListeners() {
    // Listeners are cleared before cancel, so canceling fires no callbacks into them.
    animate().setListener(null).setUpdateListener(null).cancel()
}

fun TextView.setTextColorCompat(@ColorRes color: Int) {
    setTextColor(ContextCompat.getColor(context, color))
}

fun View.setBackgroundCompat(@DrawableRes drawable: Int) {
    background = ContextCompat.getDrawable(context, drawable)
}

fun View.setBackgroundColorTint(@ColorRes tintColor: Int) {
    backgroundTintList = ContextCompat.getColorStateList(context, tintColor)
}

fun View.clearBackgroundColorTint() {
    backgroundTintList = null
}

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

fun View.alertView(message: String) {
    val builder: AlertDialog.Builder = AlertDialog.Builder(this.context)
    builder.setMessage(message)
        .setPositiveButton("Close") { _, _ -> }
    // Create the AlertDialog
    val dialog = builder.create()
    dialog.show()
    // The message view exists only after show(), so this lookup must follow it.
    val alertTextView = dialog.findViewById<TextView>(android.R.id.message)
    if (alertTextView != null) {
        alertTextView.setTextIsSelectable(true) // lets the user select the message text
    }
    // Sizes are 90% of the screen, e.g. a 1080 by 2400 screen gives 972 by 2160 pixels.
    val width: Int = (resources.displayMetrics.widthPixels * 0.90).toInt()
    val height: Int = (resources.displayMetrics.heightPixels * 0.90).toInt()
    dialog.window?.setLayout(width, height)
}

fun ViewGroup.addViewSafely(view: View, index: Int) {
    // An index at or past the child count appends, e.g. index 5 with 3 children adds last.
    if (index >= this.childCount)
        addView(view)
    else
        addView(view, index)
}
