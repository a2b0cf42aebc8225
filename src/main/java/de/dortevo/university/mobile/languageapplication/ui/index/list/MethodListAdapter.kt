/*
 * Shows MethodData rows as collapsible groups, each expanding into a nested list of content units.
 * A parent adapter must call setCurrentSearchQuery before setMethodItems, because the filter reads
 * the query, and must call setOnClickListener before any bind. Each bind builds a new
 * ContentListAdapter and passes down the query, a match flag and the parent's download flag. A tap
 * on a row flips isExpanded on the shared MethodData and reports the row's screen position.
 */
package de.dortevo.university.mobile.languageapplication.ui.index.list

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.index.setHighLightText
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.MethodData
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.hasMatch
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.hasMatchIncludeChild
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.hasMatchOnlyChild
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class MethodListAdapter(
    var mContext: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows currently shown. setMethodItems refills the list in place, and each bind reads it by
     * position.
     */
    private val entries: MutableList<MethodData> = arrayListOf()
    /**
     * Read both when filtering in setMethodItems and when highlighting during bind, so it must be
     * set before setMethodItems.
     */
    var mCurrentSearchQuery: String = ""

    /**
     * Declared lateinit, so binding or tapping a row before setOnClickListener throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var itemClickListener: OnIndexClickListeners
    var subjectIndex: Int = 0
    /**
     * When true, setMethodItems keeps every row, and each nested adapter gets a true match flag
     * whatever the row's own text is.
     */
    var mIsParentMatched: Boolean = false
    var mParentDownloadAvailable: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = parent.inflate(R.layout.method_list_item)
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
            arrowIv.setImageDrawable(
                if (!data.isExpanded) AppCompatResources.getDrawable(
                    mContext,
                    R.drawable.ic_arrow_right_blue
                ) else
                    AppCompatResources.getDrawable(mContext, R.drawable.ic_arrow_down_blue)
            )

            // An expanded row with no content units shows the empty text; a collapsed row hides
            // both the list and the empty text.
            if (data.isExpanded) {
                recyclerView.visibility = View.VISIBLE
                if (data.contentDataList.isNullOrEmpty())
                    emptyView.visibility = View.VISIBLE
                else
                    emptyView.visibility = View.GONE

            } else {
                recyclerView.visibility = View.GONE
                emptyView.visibility = View.GONE
            }

            iconImageView.setImageBitmap(data.imageBitmap)
            recyclerView.itemAnimator = null
            // A new nested adapter is created on every bind, so the nested list keeps no adapter
            // state between binds.
            val adapter = ContentListAdapter().also {
                it.setOnClickListener(itemClickListener)
            }
            recyclerView.adapter = adapter
            adapter.setCurrentSearchQuery(mCurrentSearchQuery)
            // The match flag is true if the parent matched or if hasMatch is true for this row and
            // the query.
            adapter.setContentItems(
                data.contentDataList,
                mIsParentMatched || data.hasMatch(mCurrentSearchQuery),
                mParentDownloadAvailable
            )
            // Flips the shared flag and rebinds only this row, using the position captured at bind
            // time. When the row expands, its top-left screen x and y go to the listener as a
            // two-element array.
            rootView.setOnClickListener {
                data.isExpanded = !data.isExpanded
                notifyItemChanged(position)
                if (data.isExpanded) {
                    val location = IntArray(2)
                    it.getLocationOnScreen(location)
                    itemClickListener.onSubjectOrChildViewsExpanded(location)
                }
            }

            // The button is shown only if the method has at least one content unit and the parent
            // allows download.
            if (!data.contentDataList.isNullOrEmpty() && mParentDownloadAvailable) {
                goToAction.visibility = View.VISIBLE
            } else
                goToAction.visibility = View.GONE

            goToAction.setOnClickListener {
                itemClickListener.onMethodClicked(data)
            }
        }
    }

    fun setCurrentSearchQuery(query: String) {
        mCurrentSearchQuery = query
    }

    /**
     * Replaces the rows without notifying observers. With a non-empty query, each row's isExpanded
     * is overwritten by hasMatchOnlyChild; with an empty query, the user's expansion state is left
     * alone. A row is kept if the parent matched or if hasMatchIncludeChild is true.
     */
    fun setMethodItems(
        newEntries: List<MethodData>,
        isParentMatched: Boolean,
        subjectPosition: Int,
        parentDownloadAvailable: Boolean
    ) {
        mIsParentMatched = isParentMatched
        mParentDownloadAvailable = parentDownloadAvailable
        entries.clear()
        // This local list shadows the field. The filtered rows reach the field only after the
        // loop.
        val entries: MutableList<MethodData> = arrayListOf()
        newEntries.forEach {
            if (mCurrentSearchQuery.isNotEmpty())
                it.isExpanded = it.hasMatchOnlyChild(mCurrentSearchQuery)
            if (isParentMatched || it.hasMatchIncludeChild(mCurrentSearchQuery)
            ) {
                entries.add(it)
            }
        }
        this.entries.addAll(entries)
        this.subjectIndex = subjectPosition
    }

    class GroupViewHolder(row: View) : RecyclerView.ViewHolder(row) {
        val titleTv: TextView = row.findViewById(R.id.title_tv)
        val arrowIv: ImageView = row.findViewById(R.id.arrow_iv)
        val iconImageView: ImageView = row.findViewById(R.id.image_view)
        val recyclerView: RecyclerView = row.findViewById(R.id.recycler_view)
        val rootView: ConstraintLayout = row.findViewById(R.id.root_view)
        val goToAction: Button = row.findViewById(R.id.goto_action_button)
        val emptyView: TextView = row.findViewById(R.id.empty_view)
    }

    fun setOnClickListener(itemClickListener: OnIndexClickListeners) {
        this.itemClickListener = itemClickListener
    }

}
