package de.dortevo.university.consumerkit.slide.dragdrop.puzzle

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.dragdrop.getDragListener
import de.dortevo.university.consumerkit.slide.dragdrop.getTouchListener
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.ImageLoadListener
import java.util.Date

/**
 * A view holder which shows an image splitted into four equal parts on the four corners of the screen.
 * The parts are then switched by dragging and dropping them onto the correct
 * corresponding part on the lower part of the screen.
 *
 * @param parentLayout layout which includes the content and answer views, and contains the slide.
 * @param content drag-drop puzzle content which provided the image to show.
 *
 */

class DragDropPuzzleViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: DragDropPuzzleContent
) : BaseViewHolder<DragDropPuzzleContent, Boolean>, ShowAnswerSlide {

    private val context: Context = parentLayout.context
    private val resources: Resources = context.resources

    /**
     * Four distinct negative defaults, none equal to the -5 that getContainerImageBitmapId returns
     * for an empty container. Before an image is bound, or with empty destinations, getAnswer can
     * therefore never report a correct answer.
     */
    private var topLeftBitmapId: Int = -1
    private var topRightBitmapId: Int = -2
    private var bottomLeftBitmapId: Int = -3
    private var bottomRightBitmapId: Int = -4

    /**
     * Inflation must come before the property initializers below, because Kotlin runs initializers
     * and init blocks in declaration order. Moved lower, the findViewById calls would find nothing
     * and the non-null properties would fail.
     */
    init {
        View.inflate(context, R.layout.consumer_kit_drag_drop_puzzle, parentLayout)
    }

    private val sourceContainers: List<FrameLayout> = listOf(
        parentLayout.findViewById(R.id.sourceBottomLeft),
        parentLayout.findViewById(R.id.sourceTopLeft),
        parentLayout.findViewById(R.id.sourceTopRight),
        parentLayout.findViewById(R.id.sourceBottomRight)
    )

    private val imageList: List<ImageView> = listOf(
        parentLayout.findViewById(R.id.image1),
        parentLayout.findViewById(R.id.image2),
        parentLayout.findViewById(R.id.image3),
        parentLayout.findViewById(R.id.image4)
    )

    private val destinationTopLeft: FrameLayout =
        parentLayout.findViewById(R.id.destinationTopLeft)
    private val destinationTopRight: FrameLayout =
        parentLayout.findViewById(R.id.destinationTopRight)
    private val destinationBottomLeft: FrameLayout =
        parentLayout.findViewById(R.id.destinationBottomLeft)
    private val destinationBottomRight: FrameLayout =
        parentLayout.findViewById(R.id.destinationBottomRight)
    private val destinationContainers = listOf(
        destinationTopLeft,
        destinationTopRight,
        destinationBottomLeft,
        destinationBottomRight
    )

    // Image that will appear above the parentLayout if the user answers with the wrong one.
    internal val feedbackImageView: ImageView = parentLayout.findViewById(R.id.feedbackImageView)

    private val touchListener by lazy { getTouchListener() }
    private val dragListener by lazy { getDragListener({ updateLayout() }) }

    override val interactiveSlideHelper = InteractiveSlideHelper()

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun isContentValidationBroken(): Boolean {
        return DragDropPuzzleContentValidator(content).isValidationBroken()
    }

    override fun getAnswer(): Answer<Boolean> {
        // All four destinations must hold the piece cut from the matching corner.
        val isCorrect = getContainerImageBitmapId(destinationTopLeft) == topLeftBitmapId
                && getContainerImageBitmapId(destinationTopRight) == topRightBitmapId
                && getContainerImageBitmapId(destinationBottomLeft) == bottomLeftBitmapId
                && getContainerImageBitmapId(destinationBottomRight) == bottomRightBitmapId

        return Answer(
            slideId = content.slideId,
            answer = isCorrect,
            answeredAt = Date(),
            isCorrect = isCorrect
        )
    }

    override fun showAnswerResults() {
        // Dragging stops before the result is computed, so the pieces cannot move after feedback
        // appears.
        removeListeners()
        if (getAnswer().isCorrect) {
            interactiveSlideHelper.addResultImageOnBottomCenter(
                parentLayout,
                destinationBottomLeft.id,
                destinationBottomRight.id,
                R.drawable.consumer_kit_ic_correct
            )
        } else {
            feedbackImageView.visibility = View.VISIBLE
            // On a wrong answer, the source corners are removed and the complete image is shown
            // instead.
            sourceContainers.forEach { it.visibility = View.GONE }
            interactiveSlideHelper.addResultImageOnBottomCenter(
                feedbackImageView,
                R.drawable.consumer_kit_ic_warning
            )
            interactiveSlideHelper.addResultImageOnBottomCenter(
                parentLayout,
                destinationBottomLeft.id,
                destinationBottomRight.id,
                R.drawable.consumer_kit_ic_wrong
            )
        }
    }

    override fun bindSlide() {
        // Width and height are zero until layout, so sizing is deferred to the first global layout
        // when needed.
        if (parentLayout.isLaidOut) {
            val squareDropViewSize: Int = getSquareDropViewSize()
            setViewSizes(squareDropViewSize)
            // The full image is loaded into the feedback view and kept hidden. It becomes visible
            // only when a wrong answer is shown.
            feedbackImageView.visibility = View.INVISIBLE
            Image.loadTo(content.image, feedbackImageView, object : ImageLoadListener {
                override fun onSuccess(bitmapDrawable: BitmapDrawable) {
                    bindPuzzleImage(bitmapDrawable)
                }

                override fun onFailed() {
                    interactiveSlideHelper.invokeUserFirstAction()
                }
            })
        } else {
            parentLayout.viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Removing the listener first makes it run only once, even though
                        // setViewSizes triggers another layout.
                        parentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val squareDropViewSize: Int = getSquareDropViewSize()
                        setViewSizes(squareDropViewSize)
                        feedbackImageView.visibility = View.INVISIBLE
                        Image.loadTo(content.image, feedbackImageView, object : ImageLoadListener {
                            override fun onSuccess(bitmapDrawable: BitmapDrawable) {
                                bindPuzzleImage(bitmapDrawable)
                            }

                            override fun onFailed() {
                                interactiveSlideHelper.invokeUserFirstAction()
                            }
                        })
                    }
                })
        }
        // Listeners are set straight away, even when sizing and the image load are still deferred.
        setListeners()
    }

    private fun setListeners() {
        sourceContainers.forEach { it.setOnDragListener(dragListener) }
        destinationContainers.forEach { it.setOnDragListener(dragListener) }
        imageList.forEach { it.setOnTouchListener(touchListener) }
    }

    private fun removeListeners() {
        sourceContainers.forEach { it.setOnDragListener(null) }
        destinationContainers.forEach { it.setOnDragListener(null) }
        imageList.forEach { it.setOnTouchListener(null) }
    }

    /**
     * @return a suitable square size for all the sub-square views.
     */
    internal fun getSquareDropViewSize(): Int {
        // Example: a 1080 x 1920 parent, with the dimensions at 40 px and 20 px, gives vertical
        // 960 - 40 - 40 = 880 and horizontal 270 - 40 - 40 = 190, so 190. Nothing clamps the
        // result, so a small parent yields zero or less.
        val verticalAvailableSize =
            parentLayout.height / 2 -
                    resources.getDimensionPixelSize(R.dimen.consumer_kit_drag_puzzle_40) -
                    resources.getDimensionPixelSize(R.dimen.consumer_kit_drag_puzzle_20) * 2
        val horizontalAvailableSize =
            parentLayout.width / 4 -
                    resources.getDimensionPixelSize(R.dimen.consumer_kit_drag_puzzle_40) -
                    resources.getDimensionPixelSize(R.dimen.consumer_kit_drag_puzzle_20) * 2
        return minOf(horizontalAvailableSize, verticalAvailableSize)
    }

    /**
     * Sets the sizes of all the sub-square views.
     */
    internal fun setViewSizes(squareDropViewSize: Int) {
        sourceContainers.forEach { updateSquareViewSize(squareDropViewSize, it) }
        destinationContainers.forEach { updateSquareViewSize(squareDropViewSize, it) }
        imageList.forEach { updateSquareViewSize(squareDropViewSize, it) }
        // The feedback image is twice the piece size, matching the whole 2 x 2 picture.
        updateSquareViewSize(squareDropViewSize * 2, feedbackImageView)
    }

    /**
     * Splits the original puzzle image into four square bitmaps, and randomly assigns them to the image holders in the corners.
     */
    internal fun bindPuzzleImage(bitmapDrawable: BitmapDrawable) {
        val bitmap = bitmapDrawable.bitmap
        // Every piece is a square with side min(width, height) / 2, the right column starts at
        // width / 2 and the bottom row starts at height / 2.
        // For a 400 x 400 bitmap, the pieces start at (0,0), (200,0), (0,200) and (200,200), each
        // 200 x 200. The pieces fit inside the source for any aspect ratio.
        val pieceSide = minOf(bitmap.width, bitmap.height) / 2
        val bitmapTopLeft = Bitmap.createBitmap(
            bitmap, 0, 0,
            pieceSide, pieceSide
        )
        val bitmapTopRight =
            Bitmap.createBitmap(
                bitmap, bitmap.width / 2, 0,
                pieceSide, pieceSide
            )
        val bitmapBottomLeft =
            Bitmap.createBitmap(
                bitmap, 0, bitmap.height / 2,
                pieceSide, pieceSide
            )
        val bitmapBottomRight =
            Bitmap.createBitmap(
                bitmap, bitmap.width / 2, bitmap.height / 2,
                pieceSide, pieceSide
            )


        // The shuffled order decides which piece each image view gets. The correct layout is
        // tracked by the ids below, not by this order.
        val puzzleBitmaps = listOf(
            bitmapTopLeft,
            bitmapTopRight,
            bitmapBottomRight,
            bitmapBottomLeft
        ).shuffled()
        // Each piece is identified by its bitmap generation id, so getAnswer can tell where each
        // piece ended up. This works only while the four pieces have distinct ids.
        topLeftBitmapId = bitmapTopLeft.generationId
        topRightBitmapId = bitmapTopRight.generationId
        bottomLeftBitmapId = bitmapBottomLeft.generationId
        bottomRightBitmapId = bitmapBottomRight.generationId

        imageList.forEachIndexed { index, imageView ->
            imageView.setImageBitmap(puzzleBitmaps[index])
        }
    }

    private fun updateSquareViewSize(subSquareViewSize: Int, view: View) {
        view.layoutParams = view.layoutParams.apply {
            height = subSquareViewSize
            width = subSquareViewSize
        }
    }

    /**
     * Checks if all the empty spaces has been filled. In the affirmative case the answer view is enabled to check the answer.
     */
    internal fun updateLayout() {
        val destinationContainersWithSubViews =
            destinationContainers.filter { it.childCount > 0 }
        // The check is allowed only when as many destinations hold a child as there are pieces,
        // which is four.
        if (destinationContainersWithSubViews.size == imageList.size) {
            interactiveSlideHelper.allowAnswerCheck()
        } else {
            interactiveSlideHelper.blockAnswerCheck()
        }

    }

    /**
     * As all the super-square views are a [FrameLayout] containing an [ImageView] as a subview each, this method gets an [ImageView] inside the given parent.
     * It then returns the generation id of its [Bitmap]. If there is no [ImageView], [BitmapDrawable] or [Bitmap], -5 is returned.
     */
    private fun getContainerImageBitmapId(viewGroup: ViewGroup): Int {
        // Only the first child is inspected. A missing child, a non-bitmap drawable or a missing
        // bitmap yields -5.
        val imageView = viewGroup.getChildAt(0) as? ImageView
        val bitmapDrawable = imageView?.drawable as? BitmapDrawable
        return bitmapDrawable?.bitmap?.generationId ?: -5
    }
}
