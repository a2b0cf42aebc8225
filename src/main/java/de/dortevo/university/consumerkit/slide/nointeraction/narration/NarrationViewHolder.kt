/*
 * Renders a narration slide in one of two arrangements chosen at bind time. With layout
 * "TWO_COLUMNS" and a secondary text, it loads the optional background image, applies optional
 * background and text colours, shows both texts and ends the image at the vertical guideline.
 * Otherwise it hides the secondary text, shows only the main text and stretches the image to the
 * parent's end. Each branch rewrites the image's end constraint, so rebinding with different
 * content switches layouts. The answer is a visited marker for the slide id, and validation never
 * fails.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.narration

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.answer.Visited
import de.dortevo.university.consumerkit.util.Color
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.Text

/**
 * ViewHolder for the narration slide that shows the text to the user, with a secondary text
 * and an optional background image in the two-column layout
 *
 * @constructor returns the slide containing the [content] of the narration
 */
internal class NarrationViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: NarrationContent
) : BaseViewHolder<NarrationContent, Visited> {
    private val mainTextView: TextView
    private val secondaryTextView: TextView
    private val backgroundImageView: ImageView
    private val verticalGuide: Guideline

    init {
        View.inflate(parentLayout.context, R.layout.consumer_kit_narration, parentLayout)
        mainTextView = parentLayout.findViewById(R.id.mainTextView)
        secondaryTextView = parentLayout.findViewById(R.id.secondaryTextView)
        backgroundImageView = parentLayout.findViewById(R.id.backgroundImageView)
        verticalGuide = parentLayout.findViewById(R.id.verticalGuide)
    }

    override fun getAnswer(): Answer<Visited> {
        return Answer.visited(content.slideId)
    }

    override fun bindSlide() {
        // Both conditions are needed: a TWO_COLUMNS slide whose secondaryText is null falls to the
        // single-column branch, which loads no image and ignores textColor.
        if (content.properties.layout == "TWO_COLUMNS" && content.secondaryText != null) {
            content.backgroundImage?.let { Image.loadTo(it, backgroundImageView) }
            // takeIf with isNullOrBlank skips null, empty or whitespace-only colour strings,
            // leaving the view's existing background unchanged.
            content.backgroundColor.takeIf {
                !it.isNullOrBlank()
            }?.let {
                backgroundImageView.setBackgroundColor(
                    Color.forBackground(
                        it
                    )
                )
            }
            content.textColor.takeIf { !it.isNullOrBlank() }
                ?.let { mainTextView.setTextColor(Color.forText(it)) }
            secondaryTextView.visibility = View.VISIBLE
            // Here the main text goes to mainTextView and the secondary text to secondaryTextView.
            Text.setText(content.text, mainTextView)
            Text.setText(content.secondaryText, secondaryTextView)

            // clone copies the parent's current constraints, so only the image's end anchor
            // changes; here it stops at the guideline, limiting the image to one column.
            ConstraintSet().apply {
                clone(parentLayout)
                connect(backgroundImageView.id, ConstraintSet.END, verticalGuide.id, ConstraintSet.END)
                applyTo(parentLayout)
            }
        } else {
            content.backgroundColor.takeIf {
                !it.isNullOrBlank()
            }?.let {
                backgroundImageView.setBackgroundColor(
                    Color.forBackground(
                        it
                    )
                )
            }
            // GONE rather than INVISIBLE, so the hidden secondary text takes no space in the
            // layout.
            secondaryTextView.visibility = View.GONE
            Text.setText(content.text, mainTextView)

            ConstraintSet().apply {
                clone(parentLayout)
                connect(backgroundImageView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                applyTo(parentLayout)
            }
        }
    }

    override fun isContentValidationBroken(): Boolean {
        return false
    }
}
