/*
 * Shows the top level of the index as SubjectData rows, each expanding into a nested chapter list.
 * A new ChapterListAdapter is built for the row on every bind. setSubjectItems filters by the
 * current query, opens subjects whose children match and notifies the RecyclerView. The query
 * setter must run before setSubjectItems, and setOnClickListener before any bind. A tap on a row
 * flips the shared isExpanded flag, rebinds that row and reports the row's screen position.
 */
package de.dortevo.university.mobile.languageapplication.ui.index.list

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.index.setHighLightText
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.SubjectData
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.hasMatch
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.hasMatchIncludeChild
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.hasMatchOnlyChild
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class SubjectListAdapter(
    var mContext: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Filtered subjects. Bind reads them by position.
     */
    private val entries: MutableList<SubjectData> = arrayListOf()

    /**
     * Declared lateinit, so a bind before setOnClickListener throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var itemClickListener: OnIndexClickListeners
    var mCurrentSearchQuery: String = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = parent.inflate(R.layout.subject_list_item)
        return GroupViewHolder(view)
    }

    override fun getItemCount(): Int = entries.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = entries[position]
        with((holder as GroupViewHolder)) {
            titleTv.setHighLightText(
                data.title ?: "",
                mCurrentSearchQuery,
                R.color.ak_warning_orange
            )
            titleDetailTv.setHighLightText(
                data.description ?: "",
                mCurrentSearchQuery,
                R.color.ak_warning_orange
            )

            // Both visibilities depend on the title, not the description. For example, a title of
            // "  ABC " trims to length 3, so the card is shown and the detail text is hidden.
            titleCardView.visibility = if (isTextShort(data.title)) View.VISIBLE else View.GONE
            titleDetailTv.visibility = if (isTextShort(data.title)) View.GONE else View.VISIBLE
            arrowIv.setImageDrawable(
                if (!data.isExpanded) AppCompatResources.getDrawable(
                    mContext,
                    R.drawable.ic_arrow_right_blue
                ) else
                    AppCompatResources.getDrawable(mContext, R.drawable.ic_arrow_down_blue)
            )

            // An expanded subject with no chapters shows the empty text instead of the list.
            if (data.isExpanded) {
                recyclerView.visibility = View.VISIBLE
                if (data.chapterDataList.isNullOrEmpty())
                    emptyView.visibility = View.VISIBLE
                else
                    emptyView.visibility = View.GONE

            } else {
                recyclerView.visibility = View.GONE
                emptyView.visibility = View.GONE
            }

            recyclerView.itemAnimator = null
            // The adapter is attached to the nested list before it receives the query and the
            // items.
            val adapter = ChapterListAdapter(mContext).also {
                recyclerView.adapter = it
                it.setOnClickListener(itemClickListener)
            }
            adapter.setCurrentSearchQuery(mCurrentSearchQuery)
            // Passes this subject's own hasMatch result, and its adapter position as the chapters'
            // parent index.
            adapter.setChapterItems(
                data.chapterDataList,
                data.hasMatch(mCurrentSearchQuery),
                position
            )
            // Flips the shared flag and rebinds this row at the position captured at bind time.
            // When the row expands, its screen coordinates go to the listener.
            rootView.setOnClickListener {
                data.isExpanded = !data.isExpanded
                notifyItemChanged(position)
                if (data.isExpanded) {
                    val location = IntArray(2)
                    it.getLocationOnScreen(location)
                    itemClickListener.onSubjectOrChildViewsExpanded(location)
                }
            }
        }
    }

    /**
     * A null title counts as length 0, so it is short. After trimming, a title of 4 characters is
     * still short and one of 5 is not.
     */
    private fun isTextShort(title: String?): Boolean {
        return (title?.trim()?.length ?: 0) <= 4
    }

    /**
     * With a non-empty query, each subject's isExpanded is overwritten by hasMatchOnlyChild; with
     * an empty query, the expansion state is kept. Only subjects for which hasMatchIncludeChild is
     * true are kept, and a full change notification follows.
     */
    fun setSubjectItems(newEntries: List<SubjectData>) {
        entries.clear()
        // This local list shadows the field until the addAll below.
        val entries: MutableList<SubjectData> = arrayListOf()
        newEntries.forEach {

            if (mCurrentSearchQuery.isNotEmpty())
                it.isExpanded = it.hasMatchOnlyChild(mCurrentSearchQuery)

            if (it.hasMatchIncludeChild(mCurrentSearchQuery)) {
                entries.add(it)
            }
        }
        this.entries.addAll(entries)
        notifyDataSetChanged()
    }

    inner class GroupViewHolder(row: View) : RecyclerView.ViewHolder(row) {
        val titleTv: TextView = row.findViewById(R.id.title_tv)
        val titleDetailTv: TextView = row.findViewById(R.id.title_detail_tv)
        val titleCardView: CardView = row.findViewById(R.id.title_card_view)
        val arrowIv: ImageView = row.findViewById(R.id.arrow_iv)
        val recyclerView: RecyclerView = row.findViewById(R.id.recycler_view)
        val rootView: ConstraintLayout = row.findViewById(R.id.root_view)
        val emptyView: TextView = row.findViewById(R.id.empty_view)
    }

    fun setCurrentSearchQuery(query: String) {
        mCurrentSearchQuery = query
    }

    fun setOnClickListener(itemClickListener: OnIndexClickListeners) {
        this.itemClickListener = itemClickListener
    }

}
