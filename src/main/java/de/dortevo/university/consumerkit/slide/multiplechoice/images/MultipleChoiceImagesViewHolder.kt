/*
 * Renders a multiple choice slide of images, each with a radio button or checkbox under it, and
 * reports the chosen image ids as an answer. bindSlide shuffles the images. addViews then inflates
 * one image-and-button row per image and lays the rows out in a horizontal chain. addViewData
 * loads each image and tags its view with the image id. getAnswer and showAnswerResults later read
 * those tags and the button states from viewList, so both depend on bindSlide having run first.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.images

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.common.InteractionImage
import de.dortevo.university.consumerkit.slide.common.setColumnViewMargin
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.validation.ContainsItemsValidation
import java.util.Date

class MultipleChoiceImagesViewHolder(private val parentLayout: ConstraintLayout,
                                     override val content: MultipleChoiceImagesContent)

    : BaseViewHolder<MultipleChoiceImagesContent, List<Long>>, ShowAnswerSlide {
    override val interactiveSlideHelper = InteractiveSlideHelper()

    private val context = parentLayout.context
    private val resources = parentLayout.context.resources

    /**
     * Holds one pair per shown option, in the same shuffled order as the data given to
     * addViewData. The list is empty until bindSlide runs.
     */
    private var viewList: List<Pair<ImageView, CompoundButton>> = emptyList()

    private val titleTextView: TextView

    /**
     * The title view must exist before addViews, because addViews anchors the first image below
     * it.
     */
    init {
        ConstraintLayout.inflate(context, R.layout.consumer_kit_multiple_choice_images_landscape,
                                 parentLayout)
        titleTextView = parentLayout.findViewById(R.id.titleTextView)
    }

    override fun getAnswer(): Answer<List<Long>> {
        // Correct ids come from the content's isSelected flags. Selected ids come from the tags
        // that addViewData stored on each ImageView, so before bindSlide the selection is empty.
        val correctIds = content.images.filter { it.isSelected }.map { it.id }
        val selectedIds = viewList.filter { it.second.isChecked }.map { it.first.tag as Long }
        val validation = ContainsItemsValidation(correctIds, selectedIds)

        return Answer(content.slideId, selectedIds, Date(), validation.isAnswerValid())
    }

    override fun showAnswerResults() {

        viewList.forEach { view ->
            val imageViewId = view.first.tag as Long
            val isChecked = view.second.isChecked
            // With findLast, if two images share an id, the later one decides. An id with no
            // matching image counts as not correct.
            val isCorrectId = content.images.findLast { it.id == imageViewId }?.isSelected ?: false
            interactiveSlideHelper.addResultImageViewToView(view.second, isCorrectId, isChecked)
        }
        // The click blocker is constrained using the first image and the first button, so viewList
        // must already be filled by bindSlide; first() on an empty list throws.
        interactiveSlideHelper.addClickBlockerWithConstraints(
                parentLayout.id, parentLayout.id,
                viewList.first().first.id, viewList.first().second.id,
                parentLayout)
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun isContentValidationBroken(): Boolean {
        return MultipleChoiceImagesContentValidator(content).isValidationBroken()
    }

    override fun bindSlide() {
        if (!content.title.isNullOrEmpty()) {

            Text.setText(content.title, titleTextView)
            titleTextView.visibility = View.VISIBLE
        } else {
            titleTextView.visibility = View.GONE
        }

        // The images are shuffled on every bind, so option order can differ between showings.
        // Answers stay tied to ids through the view tags, not to positions.
        val randomList = content.images.shuffled()

        addViews(randomList.size)
        addViewData(randomList)
    }

    private fun addViews(nrOfViews: Int) {
        val viewList = mutableListOf<Pair<ImageView, CompoundButton>>()
        val nrOfCorrectSlides = content.images.filter { it.isSelected }.size
        // Exactly one correct image switches to radio buttons. Zero correct images, or two or more
        // (for example 2 of 4), use checkboxes.
        val isRadioButton = nrOfCorrectSlides == 1

        val interactiveSlideLayoutId = if (isRadioButton)
            R.layout.consumer_kit_layout_multiple_choice_images_radiobutton
        else
            R.layout.consumer_kit_layout_multiple_choice_images_checkbox

        val constraintSet = ConstraintSet()
        // Cloning first keeps the constraints already on parentLayout, such as the title's, so
        // applyTo at the end only adds to them.
        constraintSet.clone(parentLayout)

        val viewIdHolder = IntArray(nrOfViews)

        for (i in 0 until nrOfViews) {

            // IMAGE + CompoundButton LAYOUT

            // inflates the current layout in the current parent layout
            val layout = ConstraintLayout.inflate(context, interactiveSlideLayoutId, parentLayout)
            val imageView = layout.findViewById<ImageView>(R.id.compoundButtonImageView)
            val compoundButton = layout.findViewById<CompoundButton>(R.id.compoundButton)
            // Every inflated row reuses the same layout ids, so fresh ids are generated to let the
            // ConstraintSet tell each image and button apart. Only the image ids go into
            // viewIdHolder for the chain.
            val imageViewId = View.generateViewId()
            imageView.id = imageViewId
            val compoundButtonId = View.generateViewId()
            compoundButton.id = compoundButtonId
            viewIdHolder[i] = imageViewId

            // width and height
            constraintSet.constrainWidth(compoundButtonId, ConstraintSet.WRAP_CONTENT)
            constraintSet.constrainHeight(compoundButtonId, ConstraintSet.WRAP_CONTENT)
            // A height of 0 leaves the image's height to its constraints, so it stretches between
            // the top and bottom anchors set for it.
            constraintSet.constrainHeight(imageViewId, 0)
            constraintSet.constrainDefaultWidth(imageViewId, 0)

            // position compoundButton
            constraintSet.connect(compoundButtonId, ConstraintSet.START, imageViewId, ConstraintSet.START)
            constraintSet.connect(compoundButtonId, ConstraintSet.END, imageViewId, ConstraintSet.END)
            constraintSet.connect(compoundButtonId, ConstraintSet.TOP, imageViewId, ConstraintSet.BOTTOM,
                                  resources.getDimensionPixelSize(R.dimen.consumer_kit_radio_button_margin_top))

            // position imageView
            if (i > 0) {
                constraintSet.connect(imageViewId, ConstraintSet.TOP, viewList[i - 1].first.id, ConstraintSet.TOP)
                constraintSet.connect(imageViewId, ConstraintSet.BOTTOM, viewList[i - 1].first.id, ConstraintSet.BOTTOM)
            }

            viewList.add(Pair(imageView, compoundButton))
            setViewListeners(imageView, compoundButton, isRadioButton)
        }

        with(constraintSet) {
            // vertical position

            val relatedViewIdTop = viewList[0].first.id
            val titleTvId = titleTextView.id
            connect(relatedViewIdTop, ConstraintSet.TOP, titleTvId,
                    ConstraintSet.BOTTOM,
                    resources.getDimensionPixelSize(R.dimen.consumer_kit_spacing_top_bottom))

            // view is not sticked to the bottom, so correct vertical margin need to be set manually
            val bottomMargin = resources.getDimensionPixelSize(R.dimen.consumer_kit_choice_content_margin_bottom) +
                    resources.getDimensionPixelSize(R.dimen.consumer_kit_spacing_top_bottom)

            connect(relatedViewIdTop, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM, bottomMargin)


            // horizontal position

            // construct helperChain for all views
            createHorizontalChain(ConstraintSet.PARENT_ID,
                                  ConstraintSet.LEFT,
                                  ConstraintSet.PARENT_ID,
                                  ConstraintSet.RIGHT,
                                  viewIdHolder,
                                  null,
                                  ConstraintSet.CHAIN_SPREAD)
            applyTo(parentLayout)
        }

        // This runs after applyTo and passes each view's index and the total count.
        viewList.forEachIndexed { index, pair ->
            setColumnViewMargin(pair.first, index, viewList.size)
        }

        // The list is assigned only after all rows are built, so addViewData and the click
        // handlers see the complete list.
        this.viewList = viewList
    }


    private fun addViewData(dataList: List<InteractionImage>) {
        viewList.forEachIndexed { index, item ->
            val imageView = item.first
            // The indexes line up because addViews created exactly dataList.size rows, in the same
            // loop order.
            val currentData = dataList[index]
            Image.loadTo(currentData.image, imageView)
            imageView.tag = currentData.id
        }
    }


    private fun setViewListeners(imageView: ImageView, compoundButton: CompoundButton,
                                 hasRadioButton: Boolean) {
        // In radio mode, both the image and the button route to setCheckedRadioButton.
        if (hasRadioButton) {
            imageView.setOnClickListener {
                setCheckedRadioButton(compoundButton)
            }
            compoundButton.setOnClickListener {
                setCheckedRadioButton(compoundButton)
            }
        } else {
            // The image toggles the checkbox itself. A click on the checkbox already changes its
            // state, so the checkbox's listener only reports the action.
            imageView.setOnClickListener {
                interactiveSlideHelper.invokeUserFirstAction()
                compoundButton.isChecked = !compoundButton.isChecked
            }
            compoundButton.setOnClickListener {
                interactiveSlideHelper.invokeUserFirstAction()
            }
        }
    }

    private fun setCheckedRadioButton(compoundButton: CompoundButton) {
        interactiveSlideHelper.invokeUserFirstAction()
        // Checks the clicked button and unchecks every other one by comparing the generated ids.
        viewList.forEach {
            it.second.isChecked = compoundButton.id == it.second.id
        }
    }
}
