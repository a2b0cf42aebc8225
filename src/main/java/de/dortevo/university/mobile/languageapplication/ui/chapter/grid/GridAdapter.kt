/*
 * Shows DisplayableItem cells in a RecyclerView, picks one of four holder types for each item and
 * passes clicks to an OnContentClickListener. Callers replace the whole list with setGridViewData,
 * add images with setBitmaps, and change the Progress cell with isTestVisible or setTestProgress.
 * setOnClickListener must run before any bound cell is clicked, because reading the lateinit
 * listener before it is set throws. setGridViewData, isTestVisible and setTestProgress change the
 * list while holding lock.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter.grid

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class GridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * View type ids: getItemViewType maps each item class to one of these, and onCreateViewHolder
   * maps the id back to a holder.
   */
  private val testType = 1
  private val contentType = 0
  private val emptyType = 2
  private val aiAssistantType = 3
  private val currentList = ArrayList<DisplayableItem>()
  /**
   * Bitmaps build up across setBitmaps calls, and ContentViewHolder looks them up by each group's
   * method.
   */
  private val bitmaps = mutableMapOf<String, Bitmap>()
  private lateinit var itemClickListener: OnContentClickListener

  private val lock = Any()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      testType -> TestViewHolder(parent.inflate(R.layout.gridview_item_chapter_test_progress))
      contentType -> ContentViewHolder(parent.inflate(R.layout.gridview_item_chapter_content_unit_group))
      aiAssistantType -> PersonalCoachViewHolder(
        parent.inflate(R.layout.gridview_item_chapter_content_unit_group)
      )

      else -> EmptyViewHolder(parent.inflate(R.layout.gridview_item_chapter_content_unit_group))
    }
  }

  override fun getItemViewType(position: Int): Int {
    return when (currentList[position]) {
      is DisplayableItem.Progress -> testType
      is DisplayableItem.Content -> contentType
      is DisplayableItem.PersonalCoach -> aiAssistantType
      else -> emptyType
    }
  }

  override fun getItemCount(): Int {
    return currentList.size
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val item = when (position >= 0 && position < currentList.size) {
      true -> currentList[position]
      false -> return
    }

    // The casts rely on getItemViewType having picked the holder from the same item's class. An
    // EmptyViewHolder matches no branch and stays unbound.
    when (holder) {
      is TestViewHolder -> {
        val data = (item as DisplayableItem.Progress)
        holder.setMeterVisibility(data.isVisible)
        holder.bind(data.score)

        holder.itemView.visibility = if (data.isVisible) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener {
          itemClickListener.onClickTest()
        }
      }
      is ContentViewHolder -> {
        val data = item as DisplayableItem.Content
        holder.bind(data.data, bitmaps)
        holder.itemView.setOnClickListener { itemClickListener.onClickContent(data.data) }
      }
      is PersonalCoachViewHolder -> {
        val data = item as DisplayableItem.PersonalCoach
        holder.bind(data)

        holder.itemView.visibility = if (data.isVisible) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener { itemClickListener.onClickPersonalCoach() }
      }
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloadList: MutableList<Any>) {
    // A non-empty payload on the Progress cell only updates the score and skips the full rebind.
    // Each payload in the list applies the item's current score.
    if (payloadList.isNotEmpty() && holder is TestViewHolder) {
      for (payload in payloadList) {
        val data = currentList[position] as DisplayableItem.Progress
        holder.updateProgress(data.score)
      }
    } else {
      super.onBindViewHolder(holder, position, payloadList)
    }
  }

  fun setBitmaps(bitmaps: Map<String, Bitmap>) {
    this.bitmaps.putAll(bitmaps)
    // Every position is rebound so that content cells pick up the new images.
    notifyItemRangeChanged(0, currentList.size)
  }

  fun setGridViewData(data: List<DisplayableItem>) {
    synchronized(lock) {
      val size = currentList.size
      // The old items are reported as one removed range and the new ones as one inserted range,
      // with no per-item diff. Empty ranges send no notification.
      currentList.clear()
      if (size > 0) {
        notifyItemRangeRemoved(0, size)
      }
      currentList.addAll(data)
      if (data.isNotEmpty()) {
        notifyItemRangeInserted(0, currentList.size)
      }
    }
  }

  fun setOnClickListener(itemClickListener: OnContentClickListener) {
    this.itemClickListener = itemClickListener
  }

  fun isTestVisible(testVisible: Boolean) {
    synchronized(lock) {
      val index = currentList.filterIsInstance<DisplayableItem.Progress>().firstOrNull()?.let(currentList::indexOf)
        ?: return@synchronized
      // Changing visibility also resets the score to -1.0, the same starting value that
      // mapToGridData uses.
      val data = (currentList[index] as DisplayableItem.Progress).copy(score = -1.0, isVisible = testVisible)
      currentList[index] = data
      // No payload is passed, so the full onBindViewHolder rebinds visibility as well.
      notifyItemChanged(index)
    }
  }

  fun setTestProgress(score: Double) {
    synchronized(lock) {
      val index = currentList.filterIsInstance<DisplayableItem.Progress>().firstOrNull()?.let(currentList::indexOf)
        ?: return@synchronized
      val data = (currentList[index] as DisplayableItem.Progress).copy(score = score)
      currentList[index] = data
      // Passing the item as a payload sends the update to the payload overload of
      // onBindViewHolder, which only updates the score.
      notifyItemChanged(index, currentList[index])
    }
  }

  companion object {
    /**
     * DisplayableItem.mapToGridData also chunks and pads its rows by this value.
     */
    const val NR_OF_COLUMNS = 3
  }
}
