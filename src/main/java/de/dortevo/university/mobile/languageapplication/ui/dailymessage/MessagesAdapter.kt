/*
 * Shows a fixed list of messages in which every row gets the same language and index. Click
 * listeners are attached once per holder when it is created, and they read the row's position only
 * at click time, which keeps them correct after the holder is recycled for other rows.
 */
package de.dortevo.university.mobile.languageapplication.ui.dailymessage

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Message
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class MessagesAdapter(private val list: List<Message>,
                      private val language: String,
                      private val index: Int,
                      private val itemOkClickListener: OnItemListener<Int>,
                      private val itemCancelClickListener: OnItemListener<Int>)
    : RecyclerView.Adapter<MessageViewHolder>() {

    // Functions and Methods
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val holder = MessageViewHolder(parent.inflate(R.layout.item_daily_message))

        holder.actionOk.setOnClickListener {
            // bindingAdapterPosition is RecyclerView.NO_POSITION (-1) while the holder is unbound
            // or its item is pending removal, and such clicks are dropped.
            val position = holder.bindingAdapterPosition
            if (position >= 0) {
                itemOkClickListener.onItem(position)
            }
        }
        holder.actionCancel.setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position >= 0) {
                itemCancelClickListener.onItem(position)
            }
        }

        return holder
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // The same index goes to every row, so each default welcome body resolves to the same
        // resource.
        holder.bind(list[position], language, index)
    }
}
