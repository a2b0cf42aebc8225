/*
 * Shows a single-image slide. On construction it inflates the landscape image layout into the
 * given ConstraintLayout and keeps its image view, and bindSlide loads the content's image into
 * that view. Validation is handed to ImageOnlyContentValidator, and the answer only marks the
 * slide as visited, because nothing is asked of the user.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.imageonly

import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.answer.Visited
import de.dortevo.university.consumerkit.util.Image

class ImageOnlyViewHolder(
    parentLayout: ConstraintLayout,
    override val content: ImageOnlyContent,
) : BaseViewHolder<ImageOnlyContent, Visited> {

    private val singleImage: ImageView

    init {
        // The layout must contain singleImage, which is looked up right after inflating.
        ConstraintLayout.inflate(parentLayout.context, R.layout.consumer_kit_image_only_landscape, parentLayout)
        singleImage = parentLayout.findViewById(R.id.singleImage)
    }

    override fun getAnswer(): Answer<Visited> {
        return Answer.visited(content.slideId)
    }

    override fun isContentValidationBroken(): Boolean {
        val validator = ImageOnlyContentValidator(content)
        return validator.isValidationBroken()
    }

    override fun bindSlide() {
        Image.loadTo(content.image, singleImage)
    }
}
