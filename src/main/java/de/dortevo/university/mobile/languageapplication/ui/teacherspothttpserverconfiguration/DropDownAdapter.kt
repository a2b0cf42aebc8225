/*
 * An ArrayAdapter that shows each string of the list in the text view of a given row layout. Only
 * getView is overridden, so rows in the drop-down list itself still use ArrayAdapter's own
 * handling.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserverconfiguration

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import de.dortevo.university.mobile.languageapplication.R

class DropDownAdapter(context: Context, private val resLayout: Int, private val list: List<String>) :
    ArrayAdapter<String>(context, resLayout, list) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return view(position, convertView)
    }

    /**
     * A recycled row is reused as it is, and a new one is inflated from resLayout only when none
     * is passed in.
     */
    private fun view(position: Int, contentView: View?): View {
        var convertView = contentView
        if (convertView == null) {
            val view = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = view.inflate(resLayout, null)
        }
        // position must be a valid index into list.
        val item = list[position]

        convertView!!.findViewById<TextView>(R.id.spinner_item_textView).apply {
            text = item
        }

        return convertView
    }
}
