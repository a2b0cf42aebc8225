/*
 * Shows a list of Downloadable items in a RecyclerView, one row per item, and reports taps on a
 * row to a registered OnContentClickListener. setList replaces the whole backing list and redraws
 * every row. onBindViewHolder then passes each item and its position to ViewHolder for its label,
 * and attaches the click handler. setOnClickListener has to run before the first tap, because the
 * listener is lateinit and reading it while unset throws.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloadables.grid

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class GridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val list: MutableList<Downloadable> by lazy { mutableListOf() }
    private lateinit var itemClickListener: OnContentClickListener

    companion object {
        const val NR_OF_COLUMNS = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        with(parent.inflate(R.layout.listview_item_downloadable)) {
            return ViewHolder(this)
        }
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val content = list[position]
        with(holder as ViewHolder) {
            bind(content, position)
        }

        holder.itemView.setOnClickListener {
            itemClickListener.onClickContent(content)
        }
    }

    fun setList(content: List<Downloadable>) {
        with(list) {
            clear()
            addAll(content)
            notifyDataSetChanged()
        }
    }

    fun setOnClickListener(itemClickListener: OnContentClickListener) {
        this.itemClickListener = itemClickListener
    }
}
