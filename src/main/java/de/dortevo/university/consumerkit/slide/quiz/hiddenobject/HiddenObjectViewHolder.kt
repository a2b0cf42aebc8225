/*
 * Runs a hidden-object quiz slide: the learner taps the spot on an image where an object is
 * hidden. `bindSlide` inflates the layout, sizes the image for the layout mode, and converts the
 * object's per-mille bounds to pixels once the image has a size; it then places the feedback
 * overlay and installs the touch handler. Each accepted touch moves the pointer and records
 * `clickPosition`. On finger-up, `setAnswer` runs a rectangle or ellipse hit test and the next
 * slide is requested once per bind. `showAnswerResults` locks input and colours the overlay, and
 * `getAnswer` reports the stored result.
 */
package de.dortevo.university.consumerkit.slide.quiz.hiddenobject

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.answer.QuizAnswer
import de.dortevo.university.consumerkit.consumer.OnNextListener
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.NextSlide
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.common.Coordinate
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.util.setBackgroundCompat
import de.dortevo.university.consumerkit.validation.BooleanAnswerValidation
import java.util.Date

class HiddenObjectViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: HiddenObjectContent
) : BaseViewHolder<HiddenObjectContent, QuizAnswer>, NextSlide, ShowAnswerSlide {

    private val context: Context = parentLayout.context
    private val resources: Resources = context.resources
    private var isAnsweredCorrect = false
    /**
     * Starts outside the image, so a finger-up with no accepted touch fails the hit test whenever
     * the object's coordinates are non-negative.
     */
    private var clickPosition: Coordinate = Coordinate(-1, -1)
    var objectX: Int = 0
    var objectY: Int = 0
    var objectWidth: Int = 0
    var objectHeight: Int = 0
    /**
     * The starting half-size comes from the minimum clickable dimension; `prepareHiddenLocation`
     * replaces it with half the measured pointer width.
     */
    var halfPointerSize =
        resources.getDimensionPixelSize(R.dimen.consumer_kit_clickable_min_size) / 2
    /**
     * Computed once from the starting `halfPointerSize` with integer division, and not updated
     * later; for a 48 px minimum size this gives 24 * 2 / 5 = 9 px.
     */
    private var safetyMargin = halfPointerSize * 2 / 5

    override val interactiveSlideHelper: InteractiveSlideHelper = InteractiveSlideHelper()

    private var onNextListener: OnNextListener? = null
    /**
     * Guards `goNextSlide` so the next-slide callback fires only once per bind; `bindSlide` resets
     * it.
     */
    private var slideDestroyed = false

    /**
     * Must precede the `findViewById` initializers below, because Kotlin runs initializers in
     * declaration order and the views exist only after inflation.
     */
    init {
        View.inflate(
            context, R.layout.consumer_kit_hidden_object,
            parentLayout
        )
    }

    private val contentImage: ImageView = parentLayout.findViewById(R.id.contentImage)
    private val titleTextView: TextView = parentLayout.findViewById(R.id.titleTextView)
    val pointerImage: ImageView = parentLayout.findViewById(R.id.pointerImage)
    private val feedbackImage: ImageView = parentLayout.findViewById(R.id.feedbackImage)

    /**
     * Correctness and score both come from `BooleanAnswerValidation` over the last hit-test
     * result, and `answeredAt` is the time of this call.
     */
    override fun getAnswer(): Answer<QuizAnswer> {
        val validation = BooleanAnswerValidation(isAnsweredCorrect)
        return Answer(
            slideId = content.slideId,
            answer = QuizAnswer(validation.isAnswerValid()),
            answeredAt = Date(),
            isCorrect = validation.isAnswerValid(),
            score = validation.answerScore()
        )
    }

    override fun isContentValidationBroken(): Boolean {
        return HiddenObjectContentValidation(content).isValidationBroken()
    }

    /**
     * Image constraints are applied before `prepareHiddenLocation` reads the image size, and touch
     * handling is installed last.
     */
    override fun bindSlide() {
        slideDestroyed = false
        setConstraints()
        prepareHiddenLocation()
        bindSentence()
        Image.loadTo(content.image, contentImage)
        setListeners()
    }

    override fun setNextListener(listener: OnNextListener) {
        onNextListener = listener
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    /**
     * Removing the listeners and clearing clickability stops any further touches from changing the
     * result.
     */
    override fun showAnswerResults() {

        contentImage.setOnTouchListener(null)
        contentImage.setOnClickListener(null)
        contentImage.isClickable = false


        feedbackImage.visibility = View.VISIBLE
        // A correct answer hides the pointer and turns the overlay green; any type other than
        // `ELLIPSE` gets the rectangle shape.
        if (isAnsweredCorrect) {
            pointerImage.visibility = View.GONE
            feedbackImage.setImageResource(R.drawable.consumer_kit_ic_correct)
            if (content.objectProperties.type == ObjectProperties.ELLIPSE) {
                feedbackImage.setBackgroundCompat(R.drawable.consumer_kit_shape_hidden_object_feedback_oval_green)
            } else {
                feedbackImage.setBackgroundCompat(R.drawable.consumer_kit_shape_hidden_object_feedback_rectangle_green)
            }
        } else {
            // A wrong answer leaves the pointer at the tapped spot with the wrong icon, while the
            // yellow overlay marks where the object really was.
            pointerImage.setImageResource(R.drawable.consumer_kit_ic_wrong)
            feedbackImage.setImageResource(R.drawable.consumer_kit_ic_warning)
            if (content.objectProperties.type == ObjectProperties.ELLIPSE) {
                feedbackImage.setBackgroundCompat(R.drawable.consumer_kit_shape_hidden_object_feedback_oval_yellow)
            } else {
                feedbackImage.setBackgroundCompat(R.drawable.consumer_kit_shape_hidden_object_feedback_rectangle_yellow)
            }
        }
    }

    private fun setConstraints() {
        val spacing = resources.getDimensionPixelSize(R.dimen.consumer_kit_adaptive_spacing)

        val constraintSet = ConstraintSet()
        constraintSet.clone(parentLayout)
        constraintSet.connect(contentImage.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, spacing)
        constraintSet.connect(contentImage.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, spacing)
        constraintSet.connect(contentImage.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, spacing)

        // FULLSCREEN pins the image on all four sides at 16:9 and centres it; every other layout
        // leaves END unconstrained at 32:27 and biases the image to the top-start corner.
        if (content.properties.layout == "FULLSCREEN") {
            constraintSet.setDimensionRatio(contentImage.id, "16:9")
            constraintSet.connect(contentImage.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, spacing)
            constraintSet.setHorizontalBias(contentImage.id, 0.5f)
            constraintSet.setVerticalBias(contentImage.id, 0.5f)
        } else {
            constraintSet.setDimensionRatio(contentImage.id, "32:27")
            constraintSet.setHorizontalBias(contentImage.id, 0f)
            constraintSet.setVerticalBias(contentImage.id, 0f)
        }
        constraintSet.applyTo(parentLayout)
    }

    /**
     * Object bounds are per-mille of the image size, e.g. x = 250 on an 800 px wide image gives
     * 250 / 1000 * 800 = 200 px; dividing by a Float keeps the fraction.
     */
    private fun prepareHiddenLocation() {
        val contentImageView = contentImage
        if (contentImageView.isLaidOut) {
            val properties = content.objectProperties
            objectX = ((properties.x / ObjectProperties.MAX_VALUE) * contentImageView.width).toInt()
            objectY = ((properties.y / ObjectProperties.MAX_VALUE) * contentImageView.height).toInt()
            objectWidth = ((properties.width / ObjectProperties.MAX_VALUE) * contentImageView.width).toInt()
            objectHeight =
                ((properties.height / ObjectProperties.MAX_VALUE) * contentImageView.height).toInt()

            setFeedbackViewConstraints(objectX, objectY, objectWidth, objectHeight)
        } else {
            // Until the image is laid out its width and height are 0, so the conversion waits for
            // the first global layout.
            contentImageView.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed on the first callback, so later relayouts do not recompute the
                    // bounds.
                    contentImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val properties = content.objectProperties
                    // The literal 1000f equals `ObjectProperties.MAX_VALUE`.
                    objectX =
                        ((properties.x / 1000f) * contentImageView.width).toInt()
                    objectY =
                        ((properties.y / 1000f) * contentImageView.height).toInt()
                    objectWidth =
                        ((properties.width / 1000f) * contentImageView.width).toInt()
                    objectHeight =
                        ((properties.height / 1000f) * contentImageView.height).toInt()

                    setFeedbackViewConstraints(objectX, objectY, objectWidth, objectHeight)
                }
            })
        }

        val pointerImageView = pointerImage
        // Fixing the pointer's layout size to its measured size and halving its width lets the
        // touch handler centre the pointer on the finger.
        if (pointerImageView.isLaidOut) {
            halfPointerSize = pointerImageView.width / 2
            pointerImage.layoutParams.width = pointerImageView.width
            pointerImage.layoutParams.height = pointerImageView.height
        } else {
            pointerImageView.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    pointerImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    halfPointerSize = pointerImageView.width / 2
                    pointerImage.layoutParams.width = pointerImageView.width
                    pointerImage.layoutParams.height = pointerImageView.height
                }
            })

        }
    }

    /**
     * Positions the overlay by translation from its laid-out position rather than by constraints,
     * and sizes it to the object's pixel bounds.
     */
    internal fun setFeedbackViewConstraints(objectX: Int, objectY: Int, objectWidth: Int,
                                          objectHeight: Int) {
        feedbackImage.translationX = objectX.toFloat()
        feedbackImage.translationY = objectY.toFloat()
        feedbackImage.layoutParams.width = (objectWidth)
        feedbackImage.layoutParams.height = (objectHeight)
    }

    /**
     * Setting `isClickable` makes the view's own touch handling accept ACTION_DOWN even though the
     * listener returns false, so MOVE and UP events keep arriving.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setListeners() {
        contentImage.isClickable = true
        contentImage.setOnTouchListener { v, event ->
            val locationX = event.x
            val locationY = event.y
            // Touches within `safetyMargin` of any edge are ignored for positioning, e.g. with a 9
            // px margin on an 800 px wide view x must lie strictly between 9 and 791.
            if ((locationX > safetyMargin) &&
                (locationX < v.width - safetyMargin) &&
                (locationY > safetyMargin) &&
                (locationY < v.height - safetyMargin)
            ) {
                clickPosition = Coordinate(locationX.toInt(), locationY.toInt())
                interactiveSlideHelper.invokeUserFirstAction()
                updatePointerVisible()
                // Subtracting `halfPointerSize` centres the pointer image on the touch point.
                pointerImage.translationX = locationX - halfPointerSize
                pointerImage.translationY = locationY - halfPointerSize
            }
            // Finger-up evaluates the last accepted position even if the final touch fell inside
            // the margin.
            if (event.action == MotionEvent.ACTION_UP) {
                setAnswer()
                goNextSlide()
            }
            // Returning false leaves the event to the view's default handling.
            false
        }
    }

    private fun goNextSlide() {
        if (!slideDestroyed) {
            slideDestroyed = true
            onNextListener?.onNextSlide()
        }
    }

    private fun bindSentence() {
        if (content.properties.layout == "FULLSCREEN") {
            titleTextView.visibility = View.GONE
        } else {
            Text.setText(content.sentence, titleTextView)
        }
    }

    private fun setAnswer() {
        // For ellipses the click must also lie inside the ellipse inscribed in the object bounds
        isAnsweredCorrect = if (content.objectProperties.type == ObjectProperties.ELLIPSE) {
            // Example: an object at (100, 100) sized 200 x 100 has centre (200, 150) and semi-axes
            // 100 and 50. A click at (180, 170) gives 400/10000 + 400/2500 = 0.2 and counts as a
            // hit. A click at (110, 105) gives 8100/10000 + 2025/2500 = 1.62 and misses despite
            // being inside the box.
            objectX <= clickPosition.x && clickPosition.x <= (objectX + objectWidth) &&
                    objectY <= clickPosition.y && clickPosition.y <= (objectY + objectHeight) &&
                    (1 >= Math.pow(
                clickPosition.x - (objectX + (objectWidth / 2.0)),
                2.0
            ) / Math.pow(
                objectWidth / 2.0,
                2.0
            ) +
                            Math.pow(
                                clickPosition.y - (objectY + (objectHeight / 2.0)),
                                2.0
                            ) /
                            Math.pow(
                                objectHeight / 2.0,
                                2.0
                            ))
        } else {
            // Rectangle test with inclusive edges, used for every type other than `ELLIPSE`.
            objectX <= clickPosition.x && clickPosition.x <= (objectX + objectWidth) &&
                    objectY <= clickPosition.y && clickPosition.y <= (objectY + objectHeight)
        }
    }

    /**
     * Only ever makes the pointer visible, on the first accepted touch.
     */
    private fun updatePointerVisible() {
        if (pointerImage.visibility == View.VISIBLE) {
            return
        }
        pointerImage.visibility = View.VISIBLE
    }
}
