/*
 * Binds the chapter rows of one subject in the index tree. Each row has a title, a description and
 * a nested list of methods. setChapterItems filters chapters by the current search query and,
 * while a query is set, decides which rows start expanded; setCurrentSearchQuery has to be called
 * first because the filter reads the query. Each bind gives the nested list a new
 * MethodListAdapter with the same click listener, query, subject index and availability. Taps
 * expand rows, report their screen position through onSubjectOrChildViewsExpanded and send chapter
 * selections through onChapterClicked.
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
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.ChapterData
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.hasMatch
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.hasMatchIncludeChild
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.hasMatchOnlyChild
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

/**
 * mContext is used to load the arrow drawables and to build the nested method adapters.
 */
class ChapterListAdapter(var mContext: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun setCurrentSearchQuery(query: String) {
        mCurrentSearchQuery = query
    }

    private lateinit var itemClickListener: OnIndexClickListeners
    /**
     * Read while filtering and binding; an empty string means no search is active.
     */
    var mCurrentSearchQuery = ""

    fun setOnClickListener(itemClickListener: OnIndexClickListeners) {
        this.itemClickListener = itemClickListener
    }

    private val entries = mutableListOf<ChapterData>()
    /**
     * Set when the parent subject itself matched the query, in which case every chapter is kept
     * and its methods are passed on as matched.
     */
    var mIsParentMatched = false
    /**
     * Subject position from setChapterItems, passed on to each nested method adapter.
     */
    var subjectIndex = 0;

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val v = parent.inflate(R.layout.chapter_list_item)
        return GroupViewHolder(v)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val entry = entries[position]
        val headerViewHolder = holder as GroupViewHolder

        // Picks the header look in this order: the refresh skills icon, the entry's own bitmap,
        // the undefined method icon for TEST and SUBJECT_AUDIO_BOOKS, and otherwise the numeric
        // index as highlighted text.
        when {
            entry.section == "REFRESH_SKILLS" -> {
                headerViewHolder.titleTv.visibility = View.GONE
                // Calling with empty strings sets the title to plain empty text, removing any text
                // a recycled holder still shows.
                headerViewHolder.titleTv.setHighLightText(
                    fulltext = "",
                    highlightText = "",
                    highlightColor = R.color.ak_warning_orange
                )
                headerViewHolder.iconTv.visibility = View.VISIBLE
                headerViewHolder.iconTv.setImageResource(R.drawable.ic_refresh_skills)
            }
            entry.iconBitmap != null -> {
                headerViewHolder.titleTv.visibility = View.GONE
                headerViewHolder.titleTv.setHighLightText(
                    fulltext = "",
                    highlightText = "",
                    highlightColor = R.color.ak_warning_orange
                )
                headerViewHolder.iconTv.visibility = View.VISIBLE
                headerViewHolder.iconTv.setImageBitmap(entry.iconBitmap)
            }
            entry.section in listOf(
                "TEST",
                "SUBJECT_AUDIO_BOOKS",
            ) -> {
                headerViewHolder.titleTv.visibility = View.GONE
                headerViewHolder.titleTv.setHighLightText(
                    fulltext = "",
                    highlightText = "",
                    highlightColor = R.color.ak_warning_orange
                )
                headerViewHolder.iconTv.visibility = View.VISIBLE
                headerViewHolder.iconTv.setImageResource(R.drawable.ic_method_undefined)
            }
            else -> {
                headerViewHolder.titleTv.visibility = View.VISIBLE
                // A null index is shown as 0, and the query is highlighted inside the number.
                headerViewHolder.titleTv.setHighLightText(
                    fulltext = headerViewHolder.row.context.getString(
                        R.string.formatted_int,
                        entry.index ?: 0
                    ),
                    highlightText = mCurrentSearchQuery,
                    highlightColor = R.color.ak_warning_orange
                )
                headerViewHolder.iconTv.visibility = View.GONE
                headerViewHolder.iconTv.setImageResource(0)
            }
        }

        headerViewHolder.titleDetailTv.setHighLightText(
            fulltext = entry.description ?: "",
            highlightText = mCurrentSearchQuery,
            highlightColor = R.color.ak_warning_orange
        )

        // Right arrow when collapsed, down arrow when expanded.
        val arrowDrawable = when (entry.isExpanded) {
            false -> AppCompatResources.getDrawable(mContext, R.drawable.ic_arrow_right_blue)
            true -> AppCompatResources.getDrawable(mContext, R.drawable.ic_arrow_down_blue)
        }
        headerViewHolder.arrowIv.setImageDrawable(arrowDrawable)
        when (entry.isExpanded) {
            false -> {
                headerViewHolder.recyclerView.visibility = View.GONE
                headerViewHolder.emptyView.visibility = View.GONE
            }
            true -> {
                headerViewHolder.recyclerView.visibility = View.VISIBLE
                // An expanded chapter with no methods shows the empty view below its nested list.
                if (entry.methodDataList.isEmpty()) {
                    headerViewHolder.emptyView.visibility = View.VISIBLE
                } else {
                    headerViewHolder.emptyView.visibility = View.GONE
                }
            }
        }


        headerViewHolder.recyclerView.itemAnimator =
            null
        // A new adapter on every bind, so the nested list always reflects this entry and the
        // current query.
        val childViewAdapter =
            MethodListAdapter(mContext)
        childViewAdapter.setOnClickListener(itemClickListener)
        headerViewHolder.recyclerView.adapter = childViewAdapter
        childViewAdapter.setCurrentSearchQuery(mCurrentSearchQuery)
        // Methods count as matched when the subject matched or this chapter's own text matched the
        // query.
        childViewAdapter.setMethodItems(
            entry.methodDataList,
            mIsParentMatched || entry.hasMatch(mCurrentSearchQuery),
            subjectIndex,
            entry.isAvailable,
        )

        // Toggling changes the entry itself and rebinds this row, which updates the arrow and the
        // nested list.
        headerViewHolder.rootView.setOnClickListener {
            entry.isExpanded = !entry.isExpanded
            notifyItemChanged(position)

            // report the screen position of the expanded row
            if (entry.isExpanded) {
                val locationCurrentView = IntArray(2)
                // Only expanding reports a position; IndexActivity uses the y value to scroll when
                // the row is near the bottom of the screen.
                it.getLocationOnScreen(locationCurrentView)
                itemClickListener.onSubjectOrChildViewsExpanded(locationCurrentView)
            }
        }

        // go-to button only for available chapters that have methods
        if (entry.methodDataList.isNotEmpty() && entry.isAvailable) {
            headerViewHolder.goToAction.visibility = View.VISIBLE
        } else {
            headerViewHolder.goToAction.visibility = View.GONE
        }
        headerViewHolder.goToAction.setOnClickListener {
            itemClickListener.onChapterClicked(entry)
        }
    }


    /**
     * Replaces the entries with those that pass the filter. isParentMatched keeps all of them.
     * With an empty query, expansion states are left as they were.
     */
    fun setChapterItems(
        newEntries: List<ChapterData>,
        isParentMatched: Boolean,
        subjectPosition: Int
    ) {
        mIsParentMatched = isParentMatched
        entries.clear()
        val itemsAfterMatchesFilter = mutableListOf<ChapterData>()
        newEntries.forEach { entry ->

            // while searching, expand the row only if one of its children matches
            if (mCurrentSearchQuery.isNotEmpty()) {
                entry.isExpanded = entry.hasMatchOnlyChild(mCurrentSearchQuery)
            }

            // Keeps a chapter when the subject matched or when the chapter or one of its children
            // matches the query.
            if (isParentMatched || entry.hasMatchIncludeChild(mCurrentSearchQuery)) {
                itemsAfterMatchesFilter.add(entry)
            }
        }
        entries.addAll(itemsAfterMatchesFilter)
        subjectIndex =
            subjectPosition
    }

    /**
     * Looks up all row views once when the holder is created, so binding needs no further lookups.
     */
    class GroupViewHolder(val row: View) :
        RecyclerView.ViewHolder(row) {
        val titleTv = row.findViewById<View>(R.id.title_tv) as TextView
        val iconTv = row.findViewById<View>(R.id.icon_tv) as ImageView
        val titleDetailTv = row.findViewById<View>(R.id.title_detail_tv) as TextView
        val arrowIv = row.findViewById<View>(R.id.arrow_iv) as ImageView
        val recyclerView = row.findViewById<View>(R.id.recycler_view) as RecyclerView
        val rootView = row.findViewById<View>(R.id.root_view) as ConstraintLayout
        val goToAction = row.findViewById<View>(R.id.goto_action_button) as Button
        val emptyView = row.findViewById<View>(R.id.empty_view) as TextView
    }
}
