/*
 * Builds a landscape slide of one or more images, with per-image captions or a shared sentence,
 * inside the given ConstraintLayout. bindSlide first turns the slide properties into a
 * single-image arrangement. It then inflates one image view per image, chains or pins the views
 * with a ConstraintSet, sets margins, loads the images and finally fills or hides the sentence
 * view. The chosen arrangement and the list of created views are kept as state between these
 * steps, so the steps must run in that order. The answer only marks the slide as visited.
 */
package de.dortevo.university.consumerkit.slide.imagesentence

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.ErrorListener
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.slide.nointeraction.imagesentence.ImageSentenceContent
import de.dortevo.university.consumerkit.slide.nointeraction.imagesentence.ImageSentenceContentValidator
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.answer.Visited
import de.dortevo.university.consumerkit.util.Image

import kotlin.Pair

class ImageSentenceViewHolder(
    private val parentLayout: ConstraintLayout,
    private val slideErrorListener: ErrorListener,
    override val content: ImageSentenceContent
) : BaseViewHolder<ImageSentenceContent, Visited> {

    private val context: Context = parentLayout.context
    private val resources = context.resources
    /**
     * Image views in creation order, each paired with its caption view, or null when no caption is
     * shown; filled by initializeViewLayout and then read by the constraint, image and sentence
     * steps.
     */
    private var viewList: List<Pair<ImageView, TextView?>> = emptyList()
    /**
     * Holds one of the companion constants once bindSlide has run, and stays empty before that.
     */
    private var singleImageLayout: String = ""

    private val sentenceTextView: TextView
    private val verticalGuideline: Guideline

    /**
     * The landscape layout must contain sentenceTextView and verticalGuideline, since both are
     * looked up right after it is inflated into parentLayout.
     */
    init {
        ConstraintLayout.inflate(context, R.layout.consumer_kit_image_sentence_landscape, parentLayout)

        sentenceTextView = parentLayout.findViewById(R.id.sentenceTextView)
        verticalGuideline = parentLayout.findViewById(R.id.verticalGuideline)
    }

    /**
     * No user input is collected, so the answer only records that the slide was visited.
     */
    override fun getAnswer(): Answer<Visited> {
        return Answer.visited(content.slideId)
    }

    override fun isContentValidationBroken(): Boolean {
        val validator = ImageSentenceContentValidator(content)
        return validator.isValidationBroken()
    }

    /**
     * populateProperties must run first because bindContent reads singleImageLayout.
     */
    override fun bindSlide() {
        populateProperties()
        bindContent()
    }

    // Picks the layout used when the slide has a single image
    private fun populateProperties() {
        // Example: one image with layout TEXT_TO_RIGHT gives IMAGE_ON_LEFT. One image with
        // TEXT_BELOW, or any other value, gives IMAGE_ON_TOP. Any count other than one gives
        // UNDEFINED, whatever the layout says.
        singleImageLayout = if (content.imagesCount != 1)
            UNDEFINED
        else
            when (content.properties.layout) {
                "TEXT_BELOW" -> IMAGE_ON_TOP
                "TEXT_TO_RIGHT" -> IMAGE_ON_LEFT
                else -> IMAGE_ON_TOP
            }
    }

    private fun bindContent() {
        initializeViewLayout()
        populateViewImages()
        populateViewSentence()
    }

    private fun initializeViewLayout() {
        val tempViewList = mutableListOf<Pair<ImageView, TextView?>>()

        // A single image always uses the layout without its own caption view, because its text
        // goes into sentenceTextView instead.
        val layoutId = if (singleImageLayout == IMAGE_ON_LEFT || content.imagesCount == 1)
            R.layout.consumer_kit_layout_image_sentence_no_text
        else
            R.layout.consumer_kit_layout_image_sentence_text

        // Cloning before the loop copies the constraints of the views already in parentLayout, and
        // the constraints for the new views are added below.
        val constraint = ConstraintSet()
        val idArray = IntArray(content.imagesCount)
        constraint.clone(parentLayout)
        for (i in 0 until content.imagesCount) {
            // Inflate from the layout xml
            val inflatedLayout = ConstraintLayout.inflate(context, layoutId, parentLayout)
            val imageView: ImageView = inflatedLayout.findViewById(R.id.compoundImageView)
            val generatedImageViewId = View.generateViewId()

            imageView.apply {
                id = generatedImageViewId
            }

            // Per-image captions exist only with two or more images and no shared sentence. Each
            // one fills the width of its image and the space from just below it down to the parent
            // bottom.
            val textView: TextView? =
                if (!content.singleSentence && content.imagesCount != 1) {
                    inflatedLayout.findViewById<TextView?>(R.id.compoundTextView)?.also {
                        val generatedTextViewId = View.generateViewId()
                        it.id = generatedTextViewId

                        // Text View Constraints
                        constraint.constrainWidth(it.id, ConstraintSet.MATCH_CONSTRAINT)
                        constraint.constrainHeight(it.id, ConstraintSet.MATCH_CONSTRAINT)
                        constraint.connect(
                            it.id,
                            ConstraintSet.START,
                            generatedImageViewId,
                            ConstraintSet.START
                        )
                        constraint.connect(it.id, ConstraintSet.END, generatedImageViewId, ConstraintSet.END)
                        constraint.connect(it.id, ConstraintSet.TOP, generatedImageViewId, ConstraintSet.BOTTOM, resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxs))
                        constraint.connect(it.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                    }
                } else null

            idArray[i] = generatedImageViewId

            // Both size dimensions are left to constraints, so the chain and the parent edges
            // decide how large each image is.
            constraint.constrainHeight(generatedImageViewId, ConstraintSet.MATCH_CONSTRAINT)
            constraint.constrainDefaultWidth(generatedImageViewId, ConstraintSet.MATCH_CONSTRAINT)

            // Each later image copies the top and bottom of the one before it, so all images sit
            // in the same vertical band as the first, which alone is tied to the parent.
            if (i > 0) {
                constraint.connect(generatedImageViewId, ConstraintSet.TOP, tempViewList[i - 1].first.id, ConstraintSet.TOP)
                constraint.connect(generatedImageViewId, ConstraintSet.BOTTOM, tempViewList[i - 1].first.id, ConstraintSet.BOTTOM)
            }

            tempViewList.add(Pair(imageView, textView))
        }

        /// Set List of dynamically created views to global
        viewList = tempViewList

        /// VIEW CONSTRAINTS
        setViewConstraints(idArray, constraint)

        // MARGINS
        for (i in 0 until content.imagesCount) {
            // Margins are set after setViewConstraints has applied the set, so these values are
            // the ones left on the views.
            setViewMargin(tempViewList[i].first, i, content.imagesCount)
        }
    }

    /**
     * Expects at least one id, because viewList[0] and chainIds[0] are read unconditionally. A
     * later connect on the same side replaces an earlier one, so the single-image branches
     * override the defaults set first.
     */
    private fun setViewConstraints(chainIds: IntArray, constraint: ConstraintSet) {
        // Image Views
        constraint.connect(viewList[0].first.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxs))
        // The first image's bottom keeps bottom_space free above the parent bottom, and the
        // sentence view is placed in that space below it.
        constraint.connect(
            viewList[0].first.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM,
            resources.getDimensionPixelSize(R.dimen.consumer_kit_image_sentence_bottom_space)
        )

        // Sentence Container
        constraint.connect(sentenceTextView.id, ConstraintSet.TOP, viewList[0].first.id, ConstraintSet.BOTTOM, resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxs))
        // By default the sentence view fills from just under the images down to the parent bottom.
        constraint.connect(sentenceTextView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        constraint.constrainHeight(sentenceTextView.id, ConstraintSet.MATCH_CONSTRAINT)

        // Example: three images form a spread chain across the full width. One image with
        // IMAGE_ON_LEFT sits between the parent start and the guideline, with the sentence to its
        // right. One image with IMAGE_ON_TOP spans the full width, with the sentence below.
        when {
            // CHAIN STYLE
            chainIds.size >= 2 -> {
                constraint.createHorizontalChain(
                    ConstraintSet.PARENT_ID, // Starts at Parent start
                    ConstraintSet.LEFT,
                    ConstraintSet.PARENT_ID, // Ends at Parent end
                    ConstraintSet.RIGHT,
                    chainIds,
                    null,
                    ConstraintSet.CHAIN_SPREAD
                )
            }

            // SINGLE IMAGE
            singleImageLayout == Companion.IMAGE_ON_LEFT -> {
                // Image View
                constraint.connect(chainIds[0], ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                // Ending the image at the guideline and starting the sentence at the same
                // guideline splits the width between image and text at that line.
                constraint.connect(chainIds[0], ConstraintSet.END, verticalGuideline.id, ConstraintSet.END)
                constraint.connect(chainIds[0], ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxs))

                // Sentence Container
                constraint.connect(sentenceTextView.id, ConstraintSet.START, verticalGuideline.id, ConstraintSet.START)
                // Replaces the default top under the image, so the text starts at the parent top
                // beside the image.
                constraint.connect(sentenceTextView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraint.connect(sentenceTextView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }

            singleImageLayout == IMAGE_ON_TOP -> {
                constraint.connect(chainIds[0], ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                constraint.connect(chainIds[0], ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            }
        }

        // Update ConstraintLayout with new Constraints
        constraint.applyTo(parentLayout)
    }

    /**
     * Every image gets a start margin and only the last also gets an end margin, so n images leave
     * n plus one paddings across the row; three images give four.
     */
    private fun setViewMargin(imageView: ImageView, index: Int, imageCount: Int) {
        val params = imageView.layoutParams as ConstraintLayout.LayoutParams
        params.setMarginStart(resources.getDimensionPixelSize(R.dimen.consumer_kit_image_padding))
        if (index == imageCount - 1) { // If last item
            params.setMarginEnd(resources.getDimensionPixelSize(R.dimen.consumer_kit_image_padding))
        }
        // Reassigning the params makes the view pick up the changed margins.
        imageView.layoutParams = params
    }

    /**
     * Views are matched to imageList by position, so imageList needs at least as many entries as
     * views were created. Captions are set only where a caption view exists.
     */
    private fun populateViewImages() {
        viewList.forEachIndexed { index, pair ->
            val imageView = pair.first
            val textView = pair.second

            val image = content.imageList[index]

            Image.loadTo(image.image, imageView)
            textView?.text = image.text
        }
    }

    /**
     * Example: two images with singleSentence show content.sentence. A single image shows its own
     * text in either arrangement. Several images without a single sentence hide the view, because
     * their captions are shown per image.
     */
    private fun populateViewSentence() {
        when {
            // Single Sentence Content
            content.singleSentence && content.imagesCount != 1 -> {
                sentenceTextView.apply {
                    setText(content.sentence)
                    visibility = View.VISIBLE
                }
            }

            // Single Image with a description
            singleImageLayout == IMAGE_ON_LEFT -> {
                sentenceTextView.apply {
                    visibility = View.VISIBLE
                    maxLines = Int.MAX_VALUE // setting maxLines to infinity in Runtime
                    setText(content.imageList[0].text)
                }
            }

            // Single Image with a description
            singleImageLayout == IMAGE_ON_TOP -> {
                sentenceTextView.apply {
                    visibility = View.VISIBLE
                    maxLines = Int.MAX_VALUE // setting maxLines to infinity in Runtime
                    setText(content.imageList[0].text)
                }
            }

            else -> {
                sentenceTextView.visibility = View.GONE
            }
        }
    }

    /**
     * Values for singleImageLayout; UNDEFINED stands for any image count other than one.
     */
    companion object {
        const val IMAGE_ON_LEFT = "IMAGE_ON_LEFT"
        const val IMAGE_ON_TOP = "IMAGE_ON_TOP"
        const val UNDEFINED = "UNDEFINED"
    }
}
