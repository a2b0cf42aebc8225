/*
 * Binds one library row: title, status line and two icons. bind always draws the inactive look,
 * and announceActive then switches the icons and status color depending on whether the given
 * library has this row's id. The adapter calls bind before announceActive on a full bind, and on
 * later payload binds calls only announceActive.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkitwrappermanagelibrary.list

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapperLibrary
import de.dortevo.university.mobile.languageapplication.ui.util.dateToString

class ConsumerKitWrapperManageLibraryViewHolder(
    private val view: View
) : RecyclerView.ViewHolder(view) {

    private val viewColor: ImageView =
        view.findViewById(R.id.viewColor)

    private val title: TextView =
        view.findViewById(R.id.title)

    private val status: TextView =
        view.findViewById(R.id.status)

    private var actionButton: ImageView =
        view.findViewById(R.id.actionButton)

    /**
     * Set only by bind; announceActive reads it, so a row must be bound before it is announced.
     */
    private lateinit var consumerKitWrapperLibrary: ConsumerKitWrapperLibrary

    /**
     * Binds the data and details to this view.
     */
    fun bind(consumerKitWrapperLibrary: ConsumerKitWrapperLibrary) {
        this.consumerKitWrapperLibrary = consumerKitWrapperLibrary

        title.text =
            consumerKitWrapperLibrary.version

        viewColor.setImageResource(
            R.drawable.ic_consumer_kit_wrapper_library_black_24dp
        )

        // Resetting to the inactive colors on every bind keeps a recycled row from keeping another
        // row's highlight.
        status.setTextColor(
            ContextCompat.getColor(
                status.context,
                R.color.ak_neutral_gray
            )
        )

        // The status combines the formatted creation date with the tags joined by commas, so tags
        // [a, b] give "a, b"; with no tags the ellipsis string is used instead.
        status.text =
            view.context.getString(
                R.string.consumer_kit_wrapper_manage_library_item_status,
                dateToString(consumerKitWrapperLibrary.createdAt),
                if (consumerKitWrapperLibrary.tags.isEmpty()) {
                    view.context.getString(R.string.ellipsis)
                } else {
                    consumerKitWrapperLibrary.tags.joinToString(", ")
                }
            )

        actionButton.setImageResource(
            R.drawable.ic_check_circle_dark_gray_24dp
        )
    }

    fun announceActive(active: ConsumerKitWrapperLibrary) {
        // Matching by id lets a different instance of the same library still count as active.
        val isActive = active.id == consumerKitWrapperLibrary.id

        if (isActive) {
            viewColor.setImageResource(
                R.drawable.ic_consumer_kit_wrapper_library_green_24dp
            )
        } else {
            viewColor.setImageResource(
                R.drawable.ic_consumer_kit_wrapper_library_black_24dp
            )
        }

        // The status color follows the icons, the primary color when active and neutral gray
        // otherwise, so payload updates restyle the row fully without calling bind.
        status.setTextColor(
            ContextCompat.getColor(
                status.context,
                if (isActive) {
                    R.color.ak_primary_color
                } else {
                    R.color.ak_neutral_gray
                }
            )
        )

        actionButton.setImageResource(
            if (isActive) {
                R.drawable.ic_check_circle_green_24dp
            } else {
                R.drawable.ic_check_circle_dark_gray_24dp
            }
        )
    }
}
