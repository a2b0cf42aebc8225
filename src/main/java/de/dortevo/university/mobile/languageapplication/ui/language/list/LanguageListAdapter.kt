package de.dortevo.university.mobile.languageapplication.ui.language.list

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Language
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

/**
 * The language adapter used in the language overview
 */
class LanguageListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Listener for clicks on the language items */
    private lateinit var itemClickListener: LanguageAdapterCallbacks

    /** List of content items */
    private val entries = mutableListOf<Language>()

    /**
     * The selected row, or INVALID_INDEX when no row is selected.
     */
    private var checkedItemIndex :Int = INVALID_INDEX

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.inflate(R.layout.listview_item_language)
        return GroupViewHolder(
            view
        )
    }

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val entry = entries[position]

        (holder as GroupViewHolder).transcription.text = entry.transcription
        // Every bind sets the selected state again, so a recycled view never keeps an old
        // selection.
        holder.transcription.isSelected = position == checkedItemIndex

        // The position and entry are fixed at bind time. setOnClickListener must run before the
        // first click.
        holder.transcription.setOnClickListener {
            itemClickListener.onLanguageClick(entry, position)
        }
    }

    class GroupViewHolder(row: View) : RecyclerView.ViewHolder(row) {
        val transcription: TextView = row.findViewById(R.id.transcription)
    }

    /**
     * Retrieve an item
     *
     * @param index index of the item to be retrieved
     * @return content item
     */
    fun getItem(index: Int): Language {
        // An index outside 0 until getItemCount() throws.
        return entries[index]
    }

    /**
     * Set the adapter content
     *
     * @param newEntries List of content items
     */
    fun setContentItems(newEntries: List<Language>) {
        // The items are copied into the adapter's own list, so later changes to newEntries are not
        // seen.
        entries.clear()
        entries.addAll(newEntries)
        notifyDataSetChanged()
    }

    /**
     * Set the item check state
     *
     * @param index index of the item to be selected
     */
    fun setItemChecked(index: Int, isChecked: Boolean) {
        // Unchecking clears the selection whatever index is passed.
        val previousIndex = checkedItemIndex
        checkedItemIndex = if (isChecked) index else INVALID_INDEX
        if (previousIndex != INVALID_INDEX && previousIndex != index) notifyItemChanged(previousIndex)
        notifyItemChanged(index)
    }

    fun setOnClickListener(itemClickListener: LanguageAdapterCallbacks) {
        this.itemClickListener = itemClickListener
    }

    companion object {
        const val INVALID_INDEX = -1
    }
}
