/*
 * Shows content units in a RecyclerView, each row with a title, a comma-joined keyword line and a
 * go-to button, and trims title and keyword text so the first searched match fits in the lines the
 * view can show. setCurrentSearchQuery should run before setContentItems, because the query held
 * at that moment decides which entries are kept; binding reads the same query again for
 * highlighting. Binding sends text through setTitleText or setKeyText, which get a laid-out
 * reference view. highlightSearchedWord then cuts the text around the match with
 * adjustTextToShowSearch and addEllipsis before passing it to setHighLightText.
 */
package de.dortevo.university.mobile.languageapplication.ui.index.list

import android.text.StaticLayout
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnPreDraw
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.index.setHighLightText
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.ContentUnitData
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.hasMatch
import de.dortevo.university.mobile.languageapplication.ui.util.inflate
import kotlin.math.ceil

class ContentListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Must be set through setOnClickListener before any go-to button is tapped; a click while it
     * is unset throws UninitializedPropertyAccessException.
     */
    private lateinit var itemClickListener: OnIndexClickListeners

    /**
     * Applies to every row at once: when false, all go-to buttons are hidden. Each setContentItems
     * call overwrites it.
     */
    var mParentDownloadAvailable = false

    /**
     * Read by setContentItems to filter entries and by onBindViewHolder to highlight; a blank
     * value turns highlighting off.
     */
    var mCurrentSearchQuery: String = ""

    /**
     * Holds the filtered, id-sorted rows; setContentItems replaces its contents in place.
     */
    private val entries = mutableListOf<ContentUnitData>()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ) =
        GroupViewHolder(parent.inflate(R.layout.content_list_item))

    override fun getItemCount() = entries.size

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val data = entries[position]
        (holder as GroupViewHolder).apply {
            setTitleText(titleTv, data.title ?: "", mCurrentSearchQuery)
            // Joins the keywords with ", " and no trailing separator, so [a, b] gives "a, b"; an
            // empty list leaves the string blank and the view is hidden below.
            var keyWords = ""
            data.keyWords.forEachIndexed { index, s ->
                keyWords += "$s" + if (index != data.keyWords.size - 1) ", " else ""
            }
            if (keyWords.isNotBlank()) {
                keywordsTv.visibility = View.VISIBLE
                setKeyText(keywordsTv, keyWords, mCurrentSearchQuery)
            } else {
                keywordsTv.visibility = View.GONE
            }

            if (mParentDownloadAvailable) {
                goToAction.visibility = View.VISIBLE
            } else {
                goToAction.visibility = View.GONE
            }
            // The listener is attached again on every bind, so a recycled holder reports the entry
            // it shows now.
            goToAction.setOnClickListener {
                itemClickListener.onContentClicked(data)
            }
        }
    }

    fun setCurrentSearchQuery(query: String) {
        mCurrentSearchQuery = query
    }

    fun setContentItems(
        newEntries: List<ContentUnitData>,
        isParentMatched: Boolean,
        parentDownloadAvailable: Boolean
    ) {
        // Every new entry is kept when isParentMatched is true; otherwise only those that hasMatch
        // accepts for the current query. The kept entries are sorted by id.
        mParentDownloadAvailable = parentDownloadAvailable
        entries.clear()
        entries.addAll(
            newEntries.filter { isParentMatched || it.hasMatch(mCurrentSearchQuery) }.sortedBy { item -> item.id }
        )
    }

    fun setOnClickListener(itemClickListener: OnIndexClickListeners) {
        this.itemClickListener = itemClickListener
    }

    private fun setTitleText(textView: TextView, text: String, search: String) {
        if (search.isBlank() || text.isBlank()) {
            textView.text = text
        } else {
            // The reference view supplies the width, height and paint used for trimming. If none
            // is stored yet, the work waits until this view is about to draw, because its size is
            // not measured before layout.
            val tempTitleTextView = TempViewHolder.getTempTitleTextView()
            if (tempTitleTextView == null) {
                // The first laid-out title view is kept as the measuring reference
                textView.doOnPreDraw {
                    TempViewHolder.setTempTitleTextView(it as TextView)
                    highlightSearchedWord(textView, it, text, search)
                }
            } else {
                highlightSearchedWord(textView, tempTitleTextView, text, search)
            }
        }
    }

    private fun setKeyText(textView: TextView, text: String, search: String) {

        // Blank text leaves the view untouched; onBindViewHolder only calls this with non-blank
        // keywords.
        if (search.isBlank() || text.isBlank()) {
            if (text.isNotBlank()) {
                textView.text = text
            }
        } else {
            if (TempViewHolder.getTempKeyTextView() == null) {
                // The first laid-out keywords view is kept as the measuring reference
                textView.doOnPreDraw {
                    TempViewHolder.setTempKeyTextView(it as TextView)
                    highlightSearchedWord(textView, it, text, search)
                }
            } else {
                // The non-null assertion relies on an earlier pre-draw callback having stored the
                // reference.
                highlightSearchedWord(textView, TempViewHolder.getTempKeyTextView()!!, text, search)
            }
        }
    }

    internal fun highlightSearchedWord(
        textView: TextView,
        referenceTextView: TextView,
        text: String,
        search: String
    ) {

        if (text.isBlank()) {
            return
        }

        if (search.isBlank()) {
            textView.text = text
            return
        }

        var textToShow = text
        // An exception from measuring or from substring bounds, or an empty result, falls back to
        // the full text.
        try {
            textToShow =
                adjustTextToShowSearch(
                    referenceTextView,
                    text,
                    search
                ).ifEmpty { text }
        } catch (e: Exception) {
        }

        textView.setHighLightText(textToShow, search, R.color.ak_warning_orange)
    }

    private fun adjustTextToShowSearch(
        textView: TextView,
        initialText: String,
        keyword: String
    ): String {

        var text = initialText

        // Only the first, case-sensitive occurrence is used; if there is none, the text comes back
        // unchanged and without an ellipsis.
        val keywordIndexStart = text.indexOf(keyword)
        val keywordIndexEnd = text.indexOf(keyword) + keyword.length

        if (keywordIndexStart == -1) {
            return text
        }

        val textPaint = textView.paint
        val textViewWidth =
            textView.width - textView.paddingStart - textView.paddingEnd
        val textViewHeight =
            textView.height - textView.paddingTop - textView.paddingBottom
        // An explicit maxLines wins; otherwise the lines that fit vertically are rounded up, so a
        // 100 px height with a 40 px line height gives ceil(2.5) = 3.
        val maxLinesAllowed =
            if (textView.maxLines < Int.MAX_VALUE) textView.maxLines else ceil(
                textViewHeight.toFloat().div(textView.lineHeight)
            ).toInt()

        val staticLayout = StaticLayout.Builder.obtain(
            initialText,
            0,
            text.length,
            textPaint,
            textViewWidth
        ).setMaxLines(maxLinesAllowed).run { build() }

        var endAppend = false
        var startAppend = false

        // Text is cut only when the layout reports more lines than allowed; otherwise addEllipsis
        // gets both flags false.
        if (staticLayout.lineCount > maxLinesAllowed) {
            val fromStartLine = staticLayout.getLineForOffset(keywordIndexStart)
            val toEndLine = staticLayout.getLineForOffset(keywordIndexEnd)

            if (toEndLine < maxLinesAllowed) {
                text = text.substring(
                    0,
                    staticLayout.getLineEnd(maxLinesAllowed - 1)
                )
                endAppend = true
            } else if (toEndLine - fromStartLine == maxLinesAllowed - 1) {
                // The match spans exactly the allowed number of lines, so only those lines are
                // kept. Each side is marked as cut only if it does not reach the edge of the text.
                val startIndex = staticLayout.getLineStart(fromStartLine)
                val endIndex = staticLayout.getLineEnd(toEndLine)
                text = text.substring(startIndex, endIndex)
                startAppend = startIndex != 0
                endAppend = endIndex != initialText.length
            } else if (toEndLine - fromStartLine < maxLinesAllowed - 1) {
                if (fromStartLine + (maxLinesAllowed - 1) < staticLayout.lineCount) {
                    val startIndex = staticLayout.getLineStart(fromStartLine)
                    val endIndex = staticLayout.getLineEnd(fromStartLine + (maxLinesAllowed - 1))
                    text = text.substring(startIndex, endIndex)
                    startAppend = startIndex != 0
                    endAppend = endIndex != initialText.length
                } else {
                    val startIndex = staticLayout.getLineStart(staticLayout.lineCount - maxLinesAllowed)
                    text = text.substring(startIndex, staticLayout.getLineEnd(staticLayout.lineCount - 1))
                    startAppend = startIndex != 0
                }
            } else if (toEndLine - fromStartLine > maxLinesAllowed - 1) {
                // The expression reduces to text.length / lineCount. For 300 characters over 10
                // lines that is 30 per line, and with 3 lines allowed it gives a 90-character
                // window ending where the match ends.
                val estimatedCharactersPerLine =
                    (textViewWidth.toFloat() / ((staticLayout.lineCount * textViewWidth).toFloat() / text.length))
                val startIndex = keywordIndexEnd - estimatedCharactersPerLine.toInt() * maxLinesAllowed

                // A negative start keeps the same window length from 0 instead: keywordIndexEnd 60
                // gives startIndex -30 and keeps characters 0 to 90.
                if (startIndex < 0) {
                    text = text.substring(0, keywordIndexEnd - startIndex)
                    endAppend = true
                } else {
                    text = text.substring(startIndex, keywordIndexEnd)
                    startAppend = true
                }
            }
        }
        return text.addEllipsis(
            keyword,
            startAppend,
            endAppend
        )
    }

    /**
     * Marks cut edges with the ellipsis character U+2026, replacing edge characters where that
     * leaves the match intact. The match index comes from the receiver and is found before any
     * replacement.
     */
    private fun String.addEllipsis(
        searchedText: String,
        startAppend: Boolean,
        endAppend: Boolean
    ): String {
        var newText = this
        val indexOf = this.indexOf(searchedText)

        if (startAppend) {
            // Swaps the first two characters for one ellipsis when at least two precede the match,
            // or just the first one when only one does. Both cases need the text to be more than
            // two characters longer than the match.
            if (indexOf > 1 && this.length > searchedText.length + 2) {
                newText = newText.replaceRange(0, 2, "\u2026")
            } else if (indexOf > 0 && this.length > searchedText.length + 2) {
                newText = newText.replaceRange(0, 1, "\u2026")
            }
        }

        if (endAppend) {
            // Acts only when something follows the match. For "abc key xyz" with search "key" and
            // both flags set, the start step gives "…c key xyz" (length 10) while indexOf stays 4.
            // The check 7 < 7 fails and 7 < 8 holds, so the last two characters are replaced,
            // giving "…c key x…".
            if (indexOf + searchedText.length < this.length) {
                if (indexOf + searchedText.length < newText.length - 3 && newText.length > searchedText.length + 2) {
                    return newText.replaceRange(newText.length - 3, newText.length, "\u2026")
                } else if (indexOf + searchedText.length < newText.length - 2 && newText.length > searchedText.length + 2) {
                    return newText.replaceRange(newText.length - 2, newText.length, "\u2026")
                } else if (indexOf + searchedText.length < newText.length - 1 && newText.length > searchedText.length + 2) {
                    return newText.replaceRange(newText.length - 1, newText.length, "\u2026")
                }
                // Already has a start
                else if (indexOf > 3 && newText.startsWith("\u2026")) {
                    // When no end characters can be replaced and the text already starts with an
                    // ellipsis, more leading characters are dropped and an ellipsis is added at
                    // the end.
                    return "\u2026" + newText.substring(3, newText.length) + "\u2026"
                } else if (indexOf > 2 && newText.startsWith("\u2026")) {
                    return "\u2026" + newText.substring(2, newText.length) + "\u2026"
                } else if (indexOf > 1 && newText.startsWith("\u2026")) {
                    return "\u2026" + newText.substring(1, newText.length) + "\u2026"
                }
            }
        }

        return newText
    }

    /**
     * Looks up the row's child views once per holder, so every bind reuses them.
     */
    class GroupViewHolder(row: View) : RecyclerView.ViewHolder(row) {

        val titleTv: TextView = row.findViewById(R.id.title_tv)

        val keywordsTv: TextView = row.findViewById(R.id.keywords_tv)

        val rootView: ConstraintLayout = row.findViewById(R.id.root_view)

        val goToAction: Button = row.findViewById(R.id.goto_action_button)
    }
}
