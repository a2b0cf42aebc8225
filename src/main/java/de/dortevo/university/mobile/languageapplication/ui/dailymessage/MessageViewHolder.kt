/*
 * Fills one message row, replacing known default texts with localized string resources. The
 * default welcome title is swapped for a resource, and the default welcome body is swapped for a
 * resource looked up by language and index. When title and body both equal the updates-available
 * defaults, the row becomes an update prompt and shows the two action buttons. The buttons are
 * public so the adapter can attach their click listeners.
 */
package de.dortevo.university.mobile.languageapplication.ui.dailymessage

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Message
import java.util.Locale

class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    // Variables
    private val context = view.context
    private val titleView : TextView = view.findViewById(R.id.titleTextView)
    private val descriptionView : TextView = view.findViewById(R.id.descriptionTextView)
    val actionOk: Button = view.findViewById(R.id.actionOk)
    val actionCancel: Button = view.findViewById(R.id.actionCancel)

    // Functions and Methods
    fun bind(message: Message, language: String, index: Int) {
        // Holders are recycled, so both buttons are hidden on every bind and only the
        // updates-available case shows them again.
        actionOk.visibility = View.GONE
        actionCancel.visibility = View.GONE

        if (message.title == context.getString(R.string.predefined_messages_welcome_default_title)) {
            titleView.text =  context.getString(R.string.predefined_messages_welcome_title)
        } else {
            titleView.text =  message.title
        }
        titleView.visibility = View.VISIBLE

        if (message.body == context.getString(R.string.predefined_messages_welcome_default_body)) {
            try {
                // With language "en" and index 2 this looks up
                // "predefined_messages_welcome_body_en_2". A missing resource gives id 0, and
                // getString then throws. The catch clears and hides the description.
                val messageBodyId = context.resources.getIdentifier(String.format(Locale.ROOT, "predefined_messages_welcome_body_%s_%d", language, index),
                    "string",
                    context.packageName)
                val messageBody = context.getString(messageBodyId)
                // An empty resource leaves the description's text and visibility untouched, so
                // they keep whatever an earlier bind set.
                if (messageBody.isNotEmpty()) {
                    descriptionView.text = messageBody
                    descriptionView.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                descriptionView.text = ""
                descriptionView.visibility = View.GONE
            }
        } else {
            descriptionView.text = message.body
            descriptionView.visibility = View.VISIBLE
        }

        // Checked after the title and body branches, so in this case it overrides the texts and
        // visibility they set.
        if (message.title == context.getString(R.string.predefined_messages_updates_available_title) &&
            message.body == context.getString(R.string.predefined_messages_updates_available_body)) {
            titleView.visibility = View.VISIBLE
            descriptionView.visibility = View.VISIBLE
            actionOk.visibility = View.VISIBLE
            actionCancel.visibility = View.VISIBLE
            titleView.text = context.getString(R.string.language_select_updates_available_title)
            descriptionView.text = context.getString(R.string.language_select_updates_available_body)
            actionOk.text = context.getString(R.string.language_select_updates_available_ok)
            actionCancel.text = context.getString(R.string.language_select_updates_available_cancel)
        }
    }
}
