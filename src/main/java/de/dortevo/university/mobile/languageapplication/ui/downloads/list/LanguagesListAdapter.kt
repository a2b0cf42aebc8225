/*
 * Supplies predefined content languages to a spinner-style view, showing only each language's
 * name. The closed view and every drop-down row go through one shared routine, so both look the
 * same.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.PredefinedContentLanguage

class LanguagesListAdapter constructor(context: Context,
                                            layoutId: Int,
                                            idRef: Int,
                                            objects: List<PredefinedContentLanguage>) :
    ArrayAdapter<PredefinedContentLanguage>(context, layoutId, idRef, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(position, convertView, parent)
    }

    /**
     * Rows always inflate spinner_item_downloads_language and fill its title view, whatever layout
     * and view id were passed to the constructor.
     */
    private fun createView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)

        // Reuses the recycled row when one is given; otherwise inflates without attaching, because
        // the adapter view attaches the row itself.
        val rowView = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.spinner_item_downloads_language, parent, false)

        val titleTextView = rowView.findViewById<View>(R.id.title) as TextView
        // A null item shows the text "null", because toString is called on the nullable name.
        titleTextView.text = item?.name.toString()
        return rowView
    }
}
