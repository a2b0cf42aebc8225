package de.dortevo.university.consumerkit.slide.nointeraction.imagesentence

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.widget.TextViewCompat
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.answer.Visited
import de.dortevo.university.consumerkit.slide.common.TextImageData
import de.dortevo.university.consumerkit.slide.common.setColumnViewMargin
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.util.inflate
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener

internal class ImageSentenceViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: ImageSentenceContent
) : BaseViewHolder<ImageSentenceContent, Visited> {

    private val context: Context = parentLayout.context
    private val resources: Resources = context.resources
    private val verticalGuideline: Guideline

    init {
        // Inflating into parentLayout attaches the landscape layout, so the guideline can be
        // looked up right after.
        ConstraintLayout.inflate(context, R.layout.consumer_kit_image_sentence_landscape, parentLayout)
        verticalGuideline = parentLayout.findViewById(R.id.verticalGuideline)
    }

    override fun getAnswer(): Answer<Visited> {
        // This slide takes no input, so the answer is always a visit for this slide id.
        return Answer.visited(content.slideId)
    }

    override fun isContentValidationBroken(): Boolean {
        // A new validator is built on each call, so the result reflects the content at call time.
        return ImageSentenceContentValidator(content).isValidationBroken()
    }

    override fun bindSlide() {
        // The multi-image path reads images[0] and the last element, so it needs at least two
        // images, which the condition guarantees.
        if (content.imagesCount > 1) bindMultipleImages()
        else bindSingleImage()
    }

    private fun bindMultipleImages() {
        // For single sentence case generate 1 TextView spanning from the first to the last imageView
        // and constraint it below imageViews chain

        // For multiple sentence case generate TextView for each imageView set
        // and create an individual constraint for each set vertically

        with (content) {
            // Only the first imagesCount entries are shown. This throws if imagesCount exceeds
            // imageList.size.
            val imagesList = imageList.subList(0, imagesCount)

            if (singleSentence) {
                // create imageViews
                val imageViewList = addImages(parentLayout, imagesList.size)

                // create single TextView
                val textView = addSingleTextView(parentLayout)

                // create imageViews chain
                createImagesChain(parentLayout, imageViewList)

                // constraint textView below imageViews chain
                constraintTextToImagesBottom(parentLayout, imageViewList[0].id, imageViewList.last().id, textView.id)

                // load text or description
                Text.setText(sentence ?: imageList[0].text, textView)

                // load images
                imageViewList.forEachIndexed { index, imageView ->
                    Image.loadTo(imageList[index].image, imageView)
                }
            } else {
                // create imageViews with a TextView for each
                val imageTextViewPairList = addImagesWithTextView(parentLayout, imagesList.size)

                // imageViews and TextViews each imageView constraint to below it
                // also chain imageViews
                createImagesTextViewChain(parentLayout, imageTextViewPairList)

                // load images and text
                imageTextViewPairList.forEachIndexed { index, imageTextPair ->
                    Image.loadTo(imageList[index].image, imageTextPair.first)
                    // Pair index i matches imageList[i], because the pairs were created in list
                    // order.
                    Text.setText(imageList[index].text, imageTextPair.second)
                }
            }
        }
    }

    private fun bindSingleImage() {
        val imageView = addSingleImageNoText(parentLayout)
        val textView = addSingleTextView(parentLayout)

        // Any layout value other than exactly "TEXT_TO_RIGHT", null included, puts the text below
        // the image.
        if (content.properties.layout == "TEXT_TO_RIGHT") {
            constrainTextToImageEnd(parentLayout, imageView.id, textView.id)
            // The image spans parent start to the guideline, and the text spans image end to
            // parent end, so the guideline sets the split.
            constrainImageViewStart(parentLayout, imageView.id, verticalGuideline.id)
        } else {
            constraintTextToImageBottom(parentLayout, imageView.id, textView.id)
            constrainImageViewTop(parentLayout, imageView.id)
        }

        Image.loadTo(content.imageList[0].image, imageView)
        Text.setText(content.imageList[0].text, textView)
    }

    private fun addSingleImageNoText(parentLayout: ConstraintLayout): ImageView {
        parentLayout.inflate(R.layout.consumer_kit_layout_image_sentence_no_text, true)
        val imageView = parentLayout.findViewById<ImageView>(R.id.compoundImageView)
        // The inflated view arrives with the shared compoundImageView id. Renaming it means the
        // next inflate's findViewById returns only the new copy, and every view in a chain or
        // ConstraintSet gets a distinct id.
        imageView.id = View.generateViewId()

        return imageView
    }

    private fun addSingleImageWithText(parentLayout: ConstraintLayout): Pair<ImageView, TextView> {
        parentLayout.inflate(R.layout.consumer_kit_layout_image_sentence_text, true)
        val imageView = parentLayout.findViewById<ImageView>(R.id.compoundImageView)
        val textView = parentLayout.findViewById<TextView>(R.id.compoundTextView)
        // Same renaming as for a single image. Both ids must change, or later inflations would
        // find the earlier pair first.
        imageView.id = View.generateViewId()
        textView.id = View.generateViewId()

        return imageView to textView
    }

    private fun addSingleTextView(parentLayout: ConstraintLayout): TextView {
        val textView = TextView(parentLayout.context)

        with (textView) {
            parentLayout.addView(textView)
            TextViewCompat.setTextAppearance(this, R.style.ConsumerKit_TextAppearance_Selectable_Scrollable_Medium)
            id = View.generateViewId()
        }

        return textView
    }

    private fun addImagesWithTextView(parentLayout: ConstraintLayout, count: Int): List<Pair<ImageView, TextView>> {
        val imageTextList = mutableListOf<Pair<ImageView, TextView>>()

        repeat(count) {
            imageTextList.add(addSingleImageWithText(parentLayout))
        }

        return imageTextList
    }

    private fun addImages(parentLayout: ConstraintLayout, count: Int): List<ImageView> {
        val imageViewList = mutableListOf<ImageView>()

        repeat(count) {
            imageViewList.add(addSingleImageNoText(parentLayout))
        }

        return imageViewList
    }

    private fun createImagesTextViewChain(parentLayout: ConstraintLayout,
                                          imageTextPair: List<Pair<ImageView, TextView>>) {
        // Each TextView is hung below its own image before the images are chained. Every helper
        // clones the current layout, so constraints applied earlier are kept.
        imageTextPair.map { pair ->
            constraintTextToImageBottom(parentLayout, pair.first.id, pair.second.id)
            pair.first
        }.run {
            createImagesChain(parentLayout, this)
        }
    }

    private fun createImagesChain(parentLayout: ConstraintLayout, images: List<ImageView>) {
        val imageIds = IntArray(images.size)
        val constraintSet = ConstraintSet()

        // Cloning captures the constraints already applied, such as text-below-image. Without it,
        // applyTo would replace them with an empty set.
        constraintSet.clone(parentLayout)

        // creates chain out of given imageViews
        images.forEachIndexed { index, imageView ->
            // add all ids to pass to createHorizontalChain
            imageIds[index] = imageView.id
            
            // align top and bottom with the previous imageView
            if (index > 0) {
                // Each image copies the previous one's top and bottom, so all images share the
                // first image's vertical extent.
                imageView.id.also { currentId ->
                    constraintSet.connect(currentId, ConstraintSet.TOP, images[index - 1].id, ConstraintSet.TOP)
                    constraintSet.connect(currentId, ConstraintSet.BOTTOM, images[index - 1].id, ConstraintSet.BOTTOM)
                }
            }
        }

        // constraint top and bottom of the first imageView to the Constraint Layout
        // to make height of other imageViews equal (baseline) of that imageView
        constraintSet.connect(images[0].id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP
            , resources.getDimensionPixelSize(R.dimen.consumer_kit_spacing_top_bottom))

        // The bottom space under the first image, and so under all of them, leaves the room that
        // the text below fills.
        constraintSet.connect(images[0].id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM
            , resources.getDimensionPixelSize(R.dimen.consumer_kit_image_sentence_bottom_space))

        // horizontally chain them
        constraintSet.createHorizontalChain(
            ConstraintSet.PARENT_ID
            , ConstraintSet.LEFT
            , ConstraintSet.PARENT_ID
            , ConstraintSet.RIGHT
            , imageIds, null, ConstraintSet.CHAIN_SPREAD)

        // Margins are set only after the chain is applied. setColumnViewMargin gets each image's
        // index and the total count.
        constraintSet.applyTo(parentLayout)

        // apply margin to center align them with space
        images.forEachIndexed { index, imageView ->
            setColumnViewMargin(imageView, index, images.size)
        }
    }

    private fun constraintTextToImageBottom(parentLayout: ConstraintLayout,
                                            imageViewId: Int,
                                            textViewId: Int) {
        // With a single image, start and end are the same view, so the text matches that image's
        // width.
        constraintTextToImagesBottom(parentLayout, imageViewId, imageViewId, textViewId)
    }

    private fun constraintTextToImagesBottom(parentLayout: ConstraintLayout,
                                             imageStartViewId: Int,
                                             imageEndViewId: Int,
                                             textViewId: Int) {
        val margin = resources.getDimensionPixelSize(R.dimen.consumer_kit_adaptive_spacing)
        val constraintSet = ConstraintSet()

        constraintSet.clone(parentLayout)

        // constraint TextView start and end to the given imageViews
        constraintSet.connect(textViewId, ConstraintSet.START, imageStartViewId, ConstraintSet.START)
        // The text runs from the first image's start to the last image's end. Its top only follows
        // the start image, which is valid because all images share one bottom.
        constraintSet.connect(textViewId, ConstraintSet.END, imageEndViewId, ConstraintSet.END)

        // constraint TextView TOP to image's BOTTOM
        constraintSet.connect(textViewId, ConstraintSet.TOP, imageStartViewId, ConstraintSet.BOTTOM, margin)

        // constraint TextView BOTTOM to Parent's BOTTOM
        constraintSet.connect(textViewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)

        // set width and height 0 to make them in sync with parent and image width
        constraintSet.constrainWidth(textViewId, ConstraintSet.MATCH_CONSTRAINT)
        // MATCH_CONSTRAINT lets the text fill the space between the image bottom and the parent
        // bottom.
        constraintSet.constrainHeight(textViewId, ConstraintSet.MATCH_CONSTRAINT)

        constraintSet.applyTo(parentLayout)
    }

    private fun constrainTextToImageEnd(parentLayout: ConstraintLayout,
                                        imageViewId: Int,
                                        textViewId: Int) {
        val margin = resources.getDimensionPixelSize(R.dimen.consumer_kit_adaptive_spacing)
        val constraintSet = ConstraintSet()

        constraintSet.clone(parentLayout)

        // constraint TextView start to image's end
        // and end to parent end
        constraintSet.connect(textViewId, ConstraintSet.START, imageViewId, ConstraintSet.END, margin)

        constraintSet.connect(textViewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, margin)

        // constraint TextView TOP to Parent's TOP
        constraintSet.connect(textViewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, margin)

        // constraint TextView BOTTOM to Parent's BOTTOM
        constraintSet.connect(textViewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, margin)

        // set width and height 0 to make them in sync with parent and image width
        constraintSet.constrainWidth(textViewId, ConstraintSet.MATCH_CONSTRAINT)
        // The text fills the area right of the image, inset by the adaptive spacing on every side.
        constraintSet.constrainHeight(textViewId, ConstraintSet.MATCH_CONSTRAINT)

        constraintSet.applyTo(parentLayout)
    }

    private fun constrainImageViewStart(parentLayout: ConstraintLayout,
                                        imageId: Int,
                                        verticalGuidelineId: Int) {
        val margin = resources.getDimensionPixelSize(R.dimen.consumer_kit_adaptive_spacing)
        val constraintSet = ConstraintSet()

        constraintSet.clone(parentLayout)

        // constraint imageStart start to parent's start
        // and end with given guideline
        constraintSet.connect(imageId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, margin)

        // The end has no margin, so the image reaches exactly to the guideline.
        constraintSet.connect(imageId, ConstraintSet.END, verticalGuidelineId, ConstraintSet.END)

        // constraint imageStart TOP to Parent's TOP
        constraintSet.connect(imageId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, margin)

        // constraint image BOTTOM to Parent's BOTTOM
        constraintSet.connect(imageId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, margin)

        // set width and height 0 to make them in sync with parent and image width
        constraintSet.constrainWidth(imageId, ConstraintSet.MATCH_CONSTRAINT)
        constraintSet.constrainHeight(imageId, ConstraintSet.MATCH_CONSTRAINT)

        constraintSet.applyTo(parentLayout)
    }

    private fun constrainImageViewTop(parentLayout: ConstraintLayout,
                                      imageId: Int) {
        // The bottom uses the image-sentence bottom space instead of the adaptive spacing, which
        // leaves room for the text constrained below.
        val marginBottom = resources.getDimensionPixelSize(R.dimen.consumer_kit_image_sentence_bottom_space)
        val marginTopStartEnd = resources.getDimensionPixelSize(R.dimen.consumer_kit_adaptive_spacing)
        val constraintSet = ConstraintSet()

        constraintSet.clone(parentLayout)

        // constraint imageStart Horizontally with parent's
        constraintSet.connect(imageId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, marginTopStartEnd)

        constraintSet.connect(imageId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, marginTopStartEnd)

        // constraint imageStart TOP to Parent's TOP
        constraintSet.connect(imageId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, marginTopStartEnd)

        // constraint image BOTTOM to Parent's BOTTOM
        constraintSet.connect(imageId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, marginBottom)

        // set width and height 0 to make them in sync with parent and image width
        constraintSet.constrainWidth(imageId, ConstraintSet.MATCH_CONSTRAINT)
        constraintSet.constrainHeight(imageId, ConstraintSet.MATCH_CONSTRAINT)

        constraintSet.applyTo(parentLayout)
    }
}
