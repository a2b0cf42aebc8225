/*
 * Plays a group dialog slide as a chat that reveals itself one line at a time. bindSlide first
 * resolves each dialog's image and audio ids into list items, then starts playback. Each step
 * appends the next item to the adapter, scrolls to it, and schedules the following step once its
 * audio ends or a fixed pause passes. Playback, repeat and teardown share one handler and one
 * audio player; teardown cancels pending steps and releases the player. The answer only records a
 * visit.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.groupdialog

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.answer.Visited
import de.dortevo.university.consumerkit.slide.RepeatSlide
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.dialog.ListItemData
import de.dortevo.university.consumerkit.util.media.SlideAudioPlayerImpl
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener

class GroupDialogViewHolder(
    parentLayout: ConstraintLayout,
    override val content: GroupDialogContent
) : BaseViewHolder<GroupDialogContent, Visited>,
    RepeatSlide {

    /**
     * Builds a fresh listener on each call, but every one acts on the same lazily created handler
     * and player, so onRepeat can reuse it to stop playback.
     */
    override fun getSlideLifecycleListener(): SlideLifecycleListener = object : SlideLifecycleListener {
            override fun onDestroy() {
                // A null token removes every pending callback and message, which cancels queued
                // nextDialog steps.
                handler.removeCallbacksAndMessages(null)
                audioPlayer.release()
            }
        }

    override fun getAnswer() = Answer.visited(content.slideId)
    override fun isContentValidationBroken() = GroupDialogContentValidator(content).isValidationBroken()

    private val context: Context = parentLayout.context
    private val listView: RecyclerView
    private val listAdapter: ListAdapter by lazy { ListAdapter() }
    /**
     * Full ordered script for playback. It is set in bindContent, so that must run before any
     * nextDialog call, or the access throws.
     */
    private lateinit var dialogList: MutableList<ListItemData>
    private val handler: Handler by lazy { Handler() }
    private val audioPlayer: SlideAudioPlayerImpl by lazy { SlideAudioPlayerImpl(context) }

    init {
        View.inflate(context, R.layout.consumer_kit_group_dialog, parentLayout)
        listView = parentLayout.findViewById(R.id.listView)
    }

    override fun bindSlide() {
        // Content must be bound first because startPlayDialog reads dialogList.
        bindContent(content)
        startPlayDialog()
    }

    private fun bindContent(content: GroupDialogContent) {
        val dividerItemDecoration =
            DividerItemDecoration(listView.context, DividerItemDecoration.VERTICAL)
        ContextCompat.getDrawable(
            listView.context,
            R.drawable.consumer_kit_item_decoration_dialog
        )!!
            .let { dividerItemDecoration.setDrawable(it) }
        listView.addItemDecoration(dividerItemDecoration)
        listView.adapter = listAdapter

        dialogList = mutableListOf()
        content.dialogs.forEach {
            // The first matching image or audio group wins; a dialog whose id matches none gets
            // null and shows without it.
            val image: SimpleImage? = content.images.firstOrNull { i -> (i.id == it.imageId) }
            val audioGroup: AudioGroup? =
                content.audioGroups.firstOrNull { a -> (a.id == it.audioId) }
            val item = ListItemData(it.text, it.gravity, image, audioGroup)
            dialogList.add(item)
        }
    }

    override fun onRepeat() {
        // Cancels pending steps and releases the player before replaying from the first line.
        getSlideLifecycleListener().onDestroy()
        startPlayDialog()
    }

    private fun startPlayDialog() {
        // Clearing the adapter resets the playback cursor to zero, since nextDialog uses its item
        // count as the index.
        listAdapter.clear()
        nextDialog()
    }

    private fun nextDialog() {
        // Stops once every line is shown; for example, with 3 dialogs, playback ends when the
        // adapter holds 3 items.
        if (listAdapter.itemCount == dialogList.size) {
            return
        }

        val itemData: ListItemData = dialogList[listAdapter.itemCount]
        listAdapter.addItem(itemData)
        // Posted so the scroll runs after the list has processed the insert; it targets the new
        // last row.
        listView.post { listView.smoothScrollToPosition(listAdapter.itemCount - 1) }

        when {
            itemData.audioGroup != null -> {
                // Lines with audio advance 400 ms after playback completes or fails, so an audio
                // error does not stall the chat.
                audioPlayer.setAudioGroup(itemData.audioGroup)
                    .setOnCompletionListener { postNextDialog(400) }
                    .setOnErrorListener { postNextDialog(400) }
                    .play()
            }
            else -> {
                // Silent lines stay alone on screen for 1500 ms before the next one appears.
                postNextDialog(1500)
            }
        }
    }

    private fun postNextDialog(delay: Long) {
        // Schedules at current uptime plus delay, for example now plus 400 ms. The callback then
        // posts nextDialog onto the list view's queue rather than running it directly.
        handler.postAtTime(
            { listView.post { nextDialog() } },
            SystemClock.uptimeMillis() + delay
        )
    }
}
