/*
 * Holds one key TextView and one title TextView for the whole process, as weak references so the
 * views can still be garbage-collected. Each getter returns null if its view was never set, has
 * been collected, or was cleared by reset.
 */
package de.dortevo.university.mobile.languageapplication.ui.index.list

import android.widget.TextView
import java.lang.ref.WeakReference

object TempViewHolder {

    private var tempKeyTextView: WeakReference<TextView>? = null
    private var tempTitleTextView: WeakReference<TextView>? = null


    fun setTempKeyTextView(textView: TextView){
        tempKeyTextView = WeakReference(textView)
    }
    fun getTempKeyTextView() : TextView? = tempKeyTextView?.get()

    fun setTempTitleTextView(textView: TextView){
        tempTitleTextView =  WeakReference(textView)
    }
    fun getTempTitleTextView() : TextView? = tempTitleTextView?.get()

    fun reset(){
        tempKeyTextView = null
        tempTitleTextView = null
    }
}
