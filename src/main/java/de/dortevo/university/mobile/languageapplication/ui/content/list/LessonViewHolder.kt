/*
 * Draws one lesson row: bind fills in the title, keywords, preview image, score coins and status
 * badge. updateScore and updateImage redraw only one of these parts when a payload update arrives.
 * A missing score is passed on as -1, which setScore treats as not yet played: play icon, white
 * frame and no coins. setScore clears the coin row and rebuilds it on each call, so repeated
 * updates never stack icons.
 */
package de.dortevo.university.mobile.languageapplication.ui.content.list

import android.content.res.Configuration
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.card.MaterialCardView
import de.dortevo.university.mobile.languageapplication.R

class LessonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val titleContentUnit : TextView = view.findViewById(R.id.titleContentUnit)
    private val startButton: ImageView = view.findViewById(R.id.startButton)
    private val textKeywords: TextView = view.findViewById(R.id.textKeywords)
    private val progressContainer : LinearLayout = view.findViewById(R.id.progressContainer)
    private val contentUnitImage : ImageView = view.findViewById(R.id.contentUnitImage)
    private val imageMask : MaterialCardView = view.findViewById(R.id.imageMask)
    private val statusTextView: TextView = view.findViewById(R.id.statusTextView)

    fun bind(lessonData: LessonData) {
        titleContentUnit.text = lessonData.title
        titleContentUnit.visibility = View.VISIBLE
        if (lessonData.keywords.isEmpty()) {
            textKeywords.visibility = View.GONE
        } else {
            textKeywords.visibility = View.VISIBLE
            textKeywords.text = lessonData.keywords
        }

        // With no path, any pending Glide load is cancelled and the drawable is cleared, so a
        // recycled row does not keep the previous lesson's image.
        lessonData.assetFilePath?.let { setImage(it) } ?: run {
            Glide.with(itemView.context).clear(contentUnitImage)
            contentUnitImage.setImageDrawable(null)
        }

        setScore(lessonData.score?.calculated ?: -1)
        setContentStatus(lessonData.status)
    }

    fun updateScore(lessonData: LessonData) {
        setScore(lessonData.score?.calculated ?: -1)
    }

    fun updateImage(data: LessonData) {
        // Unlike bind, a null path leaves the current image in place.
        data.assetFilePath?.let { setImage(it) }
    }

    /**
     * Caching is turned off both on disk and in memory, so each call reloads the file; the
     * placeholder drawable is shown while loading and also on failure.
     */
    private fun setImage(filePath: String) {
        Glide.with(itemView.context)
            .load(filePath)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .error(R.drawable.ic_image_loading_placeholder)
            .placeholder(R.drawable.ic_image_loading_placeholder)
            .centerInside()
            .into(contentUnitImage)
    }

    private fun setContentStatus(status: String?) {
        if (status == null) {
            statusTextView.visibility = View.GONE
            return
        }
        statusTextView.visibility = View.VISIBLE
        statusTextView.text = status
        // Only "#E" gets a red background; any other non-null status, such as "#Q", gets yellow.
        if (status == "#E") {
            statusTextView.setBackgroundColor(ContextCompat.getColor(statusTextView.context, R.color.ak_progress_red))
        } else {
            statusTextView.setBackgroundColor(ContextCompat.getColor(statusTextView.context, R.color.ak_bright_yellow))
        }
    }

    private fun setScore(score: Int) {
        progressContainer.removeAllViews()

        // A negative score means not yet played, which shows the play icon and the play
        // description; zero or more shows replay.
        startButton.setBackgroundResource(if (score < 0) R.drawable.ic_lesson_play else R.drawable.ic_lesson_replay)
        contentUnitImage.contentDescription = if (score < 0) contentUnitImage.context.getString(R.string.play) else contentUnitImage.context.getString(R.string.repeat)

        // The frame colour follows the score from 0 to 5; -1 or any value above 5 gives white.
        val maskColor = when (score) {
            0 -> R.color.ak_progress_red
            1 -> R.color.ak_progress_dark_orange
            2 -> R.color.ak_progress_light_orange
            3 -> R.color.ak_progress_yellow
            4 -> R.color.ak_progress_light_green
            5 -> R.color.ak_progress_dark_green
            else -> R.color.ak_white
        }
        imageMask.strokeColor = ContextCompat.getColor(imageMask.context, maskColor)

        val menuResources = progressContainer.resources
        val isTablet = menuResources.getBoolean(R.bool.isTablet)
        val isPortrait = menuResources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // On tablets or in landscape, an empty coin row is INVISIBLE and keeps its space; on
        // phones in portrait it is GONE and collapses. In both cases a score of 0 or -1 hides it.
        if (isTablet || !isPortrait) {
            progressContainer.visibility = if (score < 1) View.INVISIBLE else View.VISIBLE
        } else {
            progressContainer.visibility = if (score > 0) View.VISIBLE else View.GONE
        }

        val density = progressContainer.context.resources.displayMetrics.density
        // Two density-independent pixels, for example 6 px at density 3.0.
        val horizontalMargin = (2 * density).toInt()

        // Adds one coin per point; for a score of 0 or -1 the range 1..score is empty, so no icon
        // is added.
        for (i in 1..score) {
            val iconView = ImageView(progressContainer.context)
            progressContainer.addView(iconView)
            iconView.setImageResource(R.drawable.ic_coin_medium)
            iconView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            iconView.adjustViewBounds = true
            // The addView call above gives the icon the container's default LinearLayout params;
            // before that call layoutParams is null, so this cast depends on that order.
            val params = iconView.layoutParams as LinearLayout.LayoutParams
            params.marginStart = horizontalMargin
            params.marginEnd = horizontalMargin
        }
    }
}
