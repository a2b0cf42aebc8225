/*
 * Holds one row's title view and fills it with a numbered label for a Downloadable.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloadables.grid

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable

class ViewHolder(view: View) :
    RecyclerView.ViewHolder(view) {
    private val context: Context = view.context
    /**
     * The lookup runs once per holder, and the same view is reused on every rebind.
     */
    private val title: TextView = view.findViewById(R.id.title)

    fun bind(
        content: Downloadable,
        position: Int,
    ) {
        // The format string receives a 1-based number and the title with ".pdf" appended, so
        // position 0 and title "Verbs" give the arguments 1 and "Verbs.pdf".
        title.text =
            String.format(
                context.getString(R.string.downloadables_list_item_title),
                position + 1,
                "${content.title}.pdf",
            )
    }
}
