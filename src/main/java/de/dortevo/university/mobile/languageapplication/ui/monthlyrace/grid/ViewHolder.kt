/*
 * Shows one DownloadableType by looking up a drawable and a string whose names are built from its
 * type key.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace.grid

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import java.util.Locale

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val context: Context = view.context
    private val resources: Resources = context.resources
    private val packageName = context.packageName

    private val title = view.findViewById<TextView>(R.id.title)
    private val image = view.findViewById<ImageView>(R.id.image)

    /**
     * The key is lowercased with Locale.ROOT so the names do not depend on the device language.
     * For example, type "Verbs" resolves ic_downloadables_verbs and downloadables_type_verbs.
     * getIdentifier returns 0 when no resource has that name, and getString(0) then throws
     * Resources.NotFoundException.
     */
    fun bind(content: DownloadableType) {
        image.setImageResource(
            resources.getIdentifier(
                "ic_downloadables_" + content.type.lowercase(Locale.ROOT), "drawable",
                packageName
            )
        )
        title.text = context.getString(
            resources.getIdentifier(
                "downloadables_type_" + content.type.lowercase(Locale.ROOT), "string",
                packageName
            )
        )
    }
}
