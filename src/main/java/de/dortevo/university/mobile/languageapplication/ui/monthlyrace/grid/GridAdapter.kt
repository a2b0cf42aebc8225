/*
 * Feeds DownloadableType entries into a RecyclerView, one item per entry, each bound through
 * ViewHolder. Callers replace the whole content with setTypes and must register a click listener
 * before any item is tapped.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace.grid

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class GridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Created on first access and never reassigned; setTypes only changes its contents.
     */
    private val list: MutableList<DownloadableType> by lazy { mutableListOf<DownloadableType>() }

    /**
     * Must be set via setOnClickListener before a tap, or the click handler throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var itemClickListener: OnContentClickListener

    companion object {
        const val NR_OF_COLUMNS = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.gridview_item_downloadable))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val content = list[position]
        (holder as ViewHolder).bind(content)
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The captured content is the entry bound at this position, so the listener
                // receives that item.
                itemClickListener.onClickContent(content)
            }
        })
    }

    /**
     * Copies the entries so later changes to the caller's list do not touch the adapter. An empty
     * list clears the grid, and the full refresh redraws every item.
     */
    fun setTypes(content: MutableList<DownloadableType>) {
        list.clear()
        for (exercise in content) {
            list.add(exercise)
        }
        notifyDataSetChanged()
    }

    fun setOnClickListener(itemClickListener: OnContentClickListener) {
        this.itemClickListener = itemClickListener
    }
}
