/*
 * Builds answer feedback on interactive slides. It tells an optional listener whether checking an
 * answer is allowed, lays transparent clickable overlays over regions of a ConstraintLayout to
 * swallow touches, and pins result icons or a feedback image next to answer views. Every overlay
 * and icon method follows the same path: it creates a view with a generated id and adds it to the
 * parent. It then clones the parent's constraints into a ConstraintSet, connects the new id to
 * existing sibling ids and applies the set back. getResultIcon turns the right and selected flags
 * into a drawable, and addImageViewToParent derives the icon's content description from that
 * drawable.
 */
package de.dortevo.university.consumerkit.slide

import android.content.Context
import android.view.View
import android.view.View.generateViewId
import android.view.View.inflate
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.consumer.OnCheckAnswerStateChangedListener
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.util.Image

class InteractiveSlideHelper {
    /**
     * Receives true or false whenever answer checking is enabled or disabled; while null, every
     * state change is silently dropped.
     */
    var checkAnswerStateListener: OnCheckAnswerStateChangedListener? = null

    /**
     * Latch for invokeUserFirstAction, so the first user action is reported only once for each
     * helper instance.
     */
    private var hasFirstAction = false

    /**
     * The first call sends true, and later calls do nothing. A blockAnswerCheck that follows is
     * therefore not undone by further user actions; only allowAnswerCheck re-enables checking.
     */
    fun invokeUserFirstAction() {
        if (!hasFirstAction) {
            hasFirstAction = true
            checkAnswerStateListener?.onStateChanged(true)
        }
    }

    /**
     * Sends true unconditionally and leaves the first-action latch untouched, so it works before
     * or after invokeUserFirstAction.
     */
    fun allowAnswerCheck() {
        checkAnswerStateListener?.onStateChanged(true)
    }

    fun blockAnswerCheck() {
        checkAnswerStateListener?.onStateChanged(false)
    }

    fun showCanScrollAnswer(viewToScroll: View?, scrollView: ScrollView) {
        // No-op.
    }

    /**
     * Passes the layout itself as the view to block, so the overlay is anchored to the layout's
     * own id on all four sides.
     */
    fun addClickBlockerView(parentLayout: ConstraintLayout) {
        addClickBlockerAboveView(parentLayout, parentLayout)
    }

    /**
     * The overlay stretches across viewToBlock's four edges via MATCH_CONSTRAINT. It is added
     * last, so it draws above earlier children, and being clickable it consumes touches before
     * they reach them. viewToBlock should be a child of parentLayout, or the layout itself, for
     * the ids to resolve.
     */
    fun addClickBlockerAboveView(viewToBlock: View, parentLayout: ConstraintLayout) {
        val clickBlockerOverlay = View(parentLayout.context)
        clickBlockerOverlay.id = generateViewId()
        clickBlockerOverlay.isClickable = true
        // The view must be added before clone, because clone reads the constraints of the children
        // currently in the layout.
        parentLayout.addView(clickBlockerOverlay)

        ConstraintSet().apply {
            clone(parentLayout)
            constrainWidth(clickBlockerOverlay.id, ConstraintSet.MATCH_CONSTRAINT)
            constrainHeight(clickBlockerOverlay.id, ConstraintSet.MATCH_CONSTRAINT)
            connect(clickBlockerOverlay.id, ConstraintSet.TOP, viewToBlock.id, ConstraintSet.TOP)
            connect(
                clickBlockerOverlay.id,
                ConstraintSet.BOTTOM,
                viewToBlock.id,
                ConstraintSet.BOTTOM
            )
            connect(clickBlockerOverlay.id, ConstraintSet.START, viewToBlock.id, ConstraintSet.START)
            connect(
                clickBlockerOverlay.id,
                ConstraintSet.END,
                viewToBlock.id,
                ConstraintSet.END
            )
            applyTo(parentLayout)
        }
    }

    /**
     * Each edge of the overlay is tied to the same-named edge of a possibly different view. For
     * example, topId's top and bottomId's bottom bound the overlay vertically, so it can span
     * several rows of answers.
     */
    fun addClickBlockerWithConstraints(
        startId: Int,
        endId: Int,
        topId: Int,
        bottomId: Int,
        parentLayout: ConstraintLayout,
    ) {
        val clickBlockerOverlay = View(parentLayout.context)
        clickBlockerOverlay.id = generateViewId()
        clickBlockerOverlay.isClickable = true
        parentLayout.addView(clickBlockerOverlay)

        ConstraintSet().apply {
            clone(parentLayout)
            constrainWidth(clickBlockerOverlay.id, ConstraintSet.MATCH_CONSTRAINT)
            constrainHeight(clickBlockerOverlay.id, ConstraintSet.MATCH_CONSTRAINT)
            connect(clickBlockerOverlay.id, ConstraintSet.TOP, topId, ConstraintSet.TOP)
            connect(clickBlockerOverlay.id, ConstraintSet.BOTTOM, bottomId, ConstraintSet.BOTTOM)
            connect(clickBlockerOverlay.id, ConstraintSet.START, startId, ConstraintSet.START)
            connect(clickBlockerOverlay.id, ConstraintSet.END, endId, ConstraintSet.END)
            applyTo(parentLayout)
        }
    }

    /**
     * Returns silently when the parent is not a ConstraintLayout or when no icon applies, such as
     * a wrong answer that was left unselected. The icon is centred over viewWithResult because all
     * four edges are tied to it.
     */
    fun addResultImageViewToView(
        viewWithResult: View,
        rightAnswer: Boolean,
        isCheckBoxSelected: Boolean,
    ) {
        val parent = viewWithResult.parent as? ConstraintLayout ?: return
        if (getResultIcon(rightAnswer, isCheckBoxSelected) != 0) {
            val imageView =
                addImageViewToParent(parent, getResultIcon(rightAnswer, isCheckBoxSelected))

            ConstraintSet().apply {
                clone(parent)
                constrainWidth(imageView.id, ConstraintSet.WRAP_CONTENT)
                constrainHeight(imageView.id, ConstraintSet.WRAP_CONTENT)
                connect(imageView.id, ConstraintSet.TOP, viewWithResult.id, ConstraintSet.TOP)
                connect(imageView.id, ConstraintSet.START, viewWithResult.id, ConstraintSet.START)
                connect(imageView.id, ConstraintSet.BOTTOM, viewWithResult.id, ConstraintSet.BOTTOM)
                connect(imageView.id, ConstraintSet.END, viewWithResult.id, ConstraintSet.END)
                applyTo(parent)
            }
        }
    }

    /**
     * With no END constraint, the icon hugs viewWithResult's start edge, inset by the xxxs
     * spacing, and is centred vertically between its top and bottom.
     */
    fun addResultImageToStartCenterCompoundButtonText(
        viewWithResult: View,
        rightAnswer: Boolean,
        isCheckBoxSelected: Boolean,
    ) {
        val parent = viewWithResult.parent as? ConstraintLayout ?: return
        if (getResultIcon(rightAnswer, isCheckBoxSelected) != 0) {
            val imageView =
                addImageViewToParent(parent, getResultIcon(rightAnswer, isCheckBoxSelected))

            ConstraintSet().apply {
                clone(parent)
                constrainWidth(imageView.id, ConstraintSet.WRAP_CONTENT)
                constrainHeight(imageView.id, ConstraintSet.WRAP_CONTENT)
                connect(imageView.id, ConstraintSet.TOP, viewWithResult.id, ConstraintSet.TOP)
                connect(imageView.id, ConstraintSet.START, viewWithResult.id,
                    ConstraintSet.START,
                    imageView.context.resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxxs))
                connect(imageView.id,
                    ConstraintSet.BOTTOM,
                    viewWithResult.id,
                    ConstraintSet.BOTTOM)
                // A bias of 0.5 places the icon halfway between the top and bottom anchors.
                setVerticalBias(imageView.id, 0.5f)
                applyTo(parent)
            }
        }
    }

    /**
     * The icon sits to the left of nextToView: its END meets nextToView's START, and marginStart
     * acts as the gap between them. The unchecked cast throws if the parent is not a
     * ConstraintLayout.
     */
    fun addResultImageOnStartCenter(
        nextToView: View,
        iconRes: Int,
        marginStart: Int =
            nextToView.context.resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxxs),
    ) {
        val parentView = nextToView.parent as ConstraintLayout
        val imageView = addImageViewToParent(parentView, iconRes)

        ConstraintSet().apply {
            clone(parentView)
            constrainWidth(imageView.id, ConstraintSet.WRAP_CONTENT)
            // The height is read in pixels at call time. If nextToView is not laid out yet, it is
            // 0, which equals ConstraintSet.MATCH_CONSTRAINT, so the icon then stretches between
            // the top and bottom anchors.
            constrainHeight(imageView.id, nextToView.height)

            connect(imageView.id,
                ConstraintSet.END,
                nextToView.id,
                ConstraintSet.START,
                marginStart)
            connect(imageView.id, ConstraintSet.TOP, nextToView.id, ConstraintSet.TOP)
            connect(imageView.id, ConstraintSet.BOTTOM, nextToView.id, ConstraintSet.BOTTOM)

            applyTo(parentView)
        }
    }

    /**
     * Same placement as addResultImageOnStartCenter, followed by a direct y assignment.
     */
    fun addResultImageOnStartCenterWithY(
        nextToView: View,
        iconRes: Int,
        marginStart: Int =
            nextToView.context.resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxxs),
    ) {
        val parentView = nextToView.parent as ConstraintLayout
        val imageView = addImageViewToParent(parentView, iconRes)
        val id = imageView.id

        ConstraintSet().apply {
            clone(parentView)
            constrainWidth(id, ConstraintSet.WRAP_CONTENT)
            constrainHeight(id, nextToView.height)

            connect(id, ConstraintSet.END, nextToView.id, ConstraintSet.START, marginStart)
            connect(id, ConstraintSet.TOP, nextToView.id, ConstraintSet.TOP)
            connect(id, ConstraintSet.BOTTOM, nextToView.id, ConstraintSet.BOTTOM)

            applyTo(parentView)
        }
        // Setting y stores translationY as nextToView.y minus the image's current top. It
        // therefore depends on whether the new image has been laid out when this runs.
        imageView.y = nextToView.y
    }

    /**
     * Adds an image view centered above the [destinationLayout]
     */
    fun addResultImageOnTopCenter(destinationLayout: LinearLayout, iconRes: Int) {
        // The cast throws ClassCastException when the layout's parent is not a ConstraintLayout.
        val parent = (destinationLayout.parent as ConstraintLayout)
        val imageView = addImageViewToParent(parent, iconRes)

        ConstraintSet().apply {
            clone(parent)
            constrainWidth(imageView.id, ConstraintSet.WRAP_CONTENT)
            constrainHeight(imageView.id, ConstraintSet.WRAP_CONTENT)
            connect(imageView.id, ConstraintSet.START, destinationLayout.id, ConstraintSet.START)
            connect(imageView.id, ConstraintSet.END, destinationLayout.id, ConstraintSet.END)
            // Tying both START and END centres the icon horizontally, and its bottom sits on the
            // layout's top with an xxxs gap.
            connect(imageView.id,
                ConstraintSet.BOTTOM,
                destinationLayout.id,
                ConstraintSet.TOP,
                imageView.context.resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxxs))
            applyTo(parent)
        }
    }

    fun addResultImageOnBottomCenter(
        destinationLayout: View,
        iconRes: Int,
    ) {
        // Mirror of addResultImageOnTopCenter: the icon's top sits below the view's bottom with an
        // xxxs gap.
        val parent = (destinationLayout.parent as ConstraintLayout)
        val imageView = addImageViewToParent(parent, iconRes)

        ConstraintSet().apply {
            clone(parent)
            constrainWidth(imageView.id, ConstraintSet.WRAP_CONTENT)
            constrainHeight(imageView.id, ConstraintSet.WRAP_CONTENT)
            connect(imageView.id, ConstraintSet.START, destinationLayout.id, ConstraintSet.START)
            connect(imageView.id, ConstraintSet.END, destinationLayout.id, ConstraintSet.END)
            connect(imageView.id,
                ConstraintSet.TOP,
                destinationLayout.id,
                ConstraintSet.BOTTOM,
                imageView.context.resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxxs))
            applyTo(parent)
        }
    }

    /**
     * Adds an image view under a specific node.
     *
     * @param [startBottomId] is the id of the view on the bottom of which a result icon is added.
     * @param [endId] is the id of the view whose end bounds the result icon.
     */
    fun addResultImageOnBottomCenter(
        parentLayout: ConstraintLayout,
        startBottomId: Int,
        endId: Int,
        iconRes: Int,
    ) {
        // If startBottomId and endId name different views, the icon is centred between the first
        // one's start and the second one's end.
        val imageView = addImageViewToParent(parentLayout, iconRes)

        ConstraintSet().apply {
            clone(parentLayout)
            constrainWidth(imageView.id, ConstraintSet.WRAP_CONTENT)
            constrainHeight(imageView.id, ConstraintSet.WRAP_CONTENT)
            connect(imageView.id, ConstraintSet.START, startBottomId, ConstraintSet.START)
            connect(imageView.id, ConstraintSet.END, endId, ConstraintSet.END)
            connect(imageView.id,
                ConstraintSet.TOP,
                startBottomId,
                ConstraintSet.BOTTOM,
                imageView.context.resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxxs))
            applyTo(parentLayout)
        }
    }

    /**
     * Adds an image view next to the [View], eg button, check box
     */
    fun addResultImageOnEndCenter(view: View, iconRes: Int, marginEnd: Int) {
        val parentLayout = view.parent as ConstraintLayout
        val imageView = addImageViewToParent(parentLayout, iconRes)

        ConstraintSet().apply {
            clone(parentLayout)
            constrainWidth(imageView.id, ConstraintSet.WRAP_CONTENT)
            constrainHeight(imageView.id, ConstraintSet.WRAP_CONTENT)
            connect(imageView.id, ConstraintSet.TOP, view.id, ConstraintSet.TOP)
            connect(imageView.id, ConstraintSet.BOTTOM, view.id, ConstraintSet.BOTTOM)
            // marginEnd becomes the icon's start margin, which is the gap after the view's end
            // edge.
            connect(imageView.id, ConstraintSet.START, view.id, ConstraintSet.END, marginEnd)
            applyTo(parentLayout)
        }
    }

    /**
     * Adds an image view
     *
     * @param parentView is the layout the image view is added to and is used to get Context
     *
     * @return the added [ImageView] to add constraints to the icon if needed
     */
    fun addImageViewToParent(
        parentView: ConstraintLayout,
        @DrawableRes
        icon: Int,
    ): ImageView {
        // The generated id is what later ConstraintSet calls refer to. Until the caller adds
        // constraints, the view has none of its own.
        val context = parentView.context
        val resultImageView = ImageView(context).apply {
            id = generateViewId()
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(icon)
            contentDescription = getResultContentDescription(context, icon)
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
        }

        parentView.addView(resultImageView)
        return resultImageView
    }

    /**
     * Any drawable other than the three known icons falls back to the "correct" description.
     */
    fun getResultContentDescription(context: Context, icon: Int): String = when (icon) {
        R.drawable.consumer_kit_ic_correct -> context.getString(R.string.consumer_kit_correct)
        R.drawable.consumer_kit_ic_warning -> context.getString(R.string.consumer_kit_warning)
        R.drawable.consumer_kit_ic_wrong -> context.getString(R.string.consumer_kit_wrong)
        else -> context.getString(R.string.consumer_kit_correct)
    }

    /**
     * Does nothing for null data. Otherwise it inflates the feedback layout into parentLayout and
     * pins the image between the parent's start, top and bottom and the guideline's start.
     */
    fun showFeedbackImage(
        feedbackImageData: SimpleImage?,
        verticalGuidelineId: Int,
        parentLayout: ConstraintLayout,
    ) {
        if (feedbackImageData == null) return
        inflate(parentLayout.context, R.layout.consumer_kit_layout_feedback_image, parentLayout)

        val feedbackImageView = parentLayout.findViewById<ImageView>(R.id.feedbackImage)
        // Replacing the inflated id with a generated one lets a later call's findViewById reach
        // that call's newly inflated image instead of this one.
        val feedbackImageViewId = generateViewId()
        feedbackImageView.id = feedbackImageViewId

        ConstraintSet().apply {
            clone(parentLayout)
            connect(feedbackImageViewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(feedbackImageViewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(feedbackImageViewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(feedbackImageViewId, ConstraintSet.END, verticalGuidelineId, ConstraintSet.START)
            applyTo(parentLayout)
        }

        Image.loadTo(
            feedbackImageData,
            feedbackImageView
        )
    }

    /**
     * The outcomes are: right and selected gives correct; right and unselected gives warning;
     * wrong and selected gives wrong; wrong and unselected gives 0, meaning no icon.
     */
    @DrawableRes
    private fun getResultIcon(rightAnswer: Boolean, isCheckBoxSelected: Boolean) =
        when {
            isCheckBoxSelected == rightAnswer -> if (rightAnswer) {
                R.drawable.consumer_kit_ic_correct
            } else {
                0
            }
            rightAnswer -> R.drawable.consumer_kit_ic_warning
            isCheckBoxSelected -> R.drawable.consumer_kit_ic_wrong
            else -> 0
        }
}
