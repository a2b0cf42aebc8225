/*
 * Shows one local log record as a list row: a colour and marker for its flavour, the message as
 * the title, and a status line with the class, method and date. bind fills the row's views and
 * stores the record in data, which the adapter's click handler reads to know which record a tap
 * belongs to.
 */
package de.dortevo.university.mobile.languageapplication.ui.debug.localmessages

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.rafter.Rafter
import de.dortevo.university.mobile.languageapplication.ui.util.dateToString

class LocalMessageViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Null until the first bind, then always the record last bound, so a reused holder reports its
     * current row.
     */
    var data: Rafter.Record? = null

    private val title: TextView = view.findViewById(R.id.title)
    private val status: TextView = view.findViewById(R.id.status)
    private val viewColor: ImageView = view.findViewById(R.id.viewColor)

    @SuppressLint("SetTextI18n")
    fun bind(data: Rafter.Record) {
        this.data = data
        view.apply {
            // Flavours not named here fall to the dark gray default.
            val color = when (data.flavour) {
                Rafter.Flavour.Info -> R.color.ak_light_green
                Rafter.Flavour.Network -> R.color.ak_lighter_gray
                Rafter.Flavour.UI -> R.color.ak_light_tan
                Rafter.Flavour.DependencyInjection -> R.color.ak_light_yellow
                Rafter.Flavour.Debug -> R.color.ak_bright_blue
                Rafter.Flavour.Error -> R.color.ak_error_red
                Rafter.Flavour.Automation -> R.color.ak_pink
                else -> R.color.ak_dark_gray
            }
            viewColor.setBackgroundColor(ContextCompat.getColor(context, color))
            // A null marker becomes 0, which sets no image, so a reused row does not keep the
            // previous record's marker.
            viewColor.setImageResource(data.markerResource ?: 0)
            title.text = data.message
            // For a record from class Foo, method bar, this reads "Foo :: bar [ date ]", with the
            // date formatted by dateToString.
            status.text = String.format(
                "%s :: %s [ %s ]",
                data.className,
                data.methodName,
                dateToString(data.date, true)
            )
        }
    }
}
