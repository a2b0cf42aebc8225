/*
 * Shows a letter-ordering exercise: the student drags letters, taken either from shuffled tiles or
 * from an on-screen keyboard, into a row of slots, and the result is graded as a list of strings.
 * bindSlide works out the expected letters, sets the image column width, waits until the chosen
 * source layout has a size, then builds the source views and the destination slots through
 * afterLetterSizeCalculated. Every drop goes through dragListener to dragDropLetterDragViews,
 * which moves or copies a letter and then calls updateLayout to allow or block the answer check.
 * letterViewSize is shared by every builder and must be computed before any of them runs.
 * getAnswer and showAnswerResults read the destination children in order to grade the answer and
 * show feedback.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.letters

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.get
import com.google.android.flexbox.FlexboxLayout
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.Configuration
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.common.Keyboard
import de.dortevo.university.consumerkit.slide.dragdrop.dragViews
import de.dortevo.university.consumerkit.slide.dragdrop.getDragListener
import de.dortevo.university.consumerkit.slide.dragdrop.getTouchListener
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.ConsumerLocale
import de.dortevo.university.consumerkit.util.applyColorFilterIn
import de.dortevo.university.consumerkit.util.setBackgroundCompat
import de.dortevo.university.consumerkit.util.setTextColorCompat
import de.dortevo.university.consumerkit.validation.StringListValidation
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Serves as both the binder and the answer source for one slide; the same destination views are
 * read for grading and then recoloured for feedback.
 */
internal class DragDropLettersViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: DragDropLettersContent
) : BaseViewHolder<DragDropLettersContent, List<String>>,
    ShowAnswerSlide {

    /**
     * This block must stay above the findViewById fields below, because Kotlin runs initializers
     * and init blocks in the order they are declared; if the layout were inflated later, those
     * lookups would run against an empty parent.
     */
    init {
        ConstraintLayout.inflate(
            parentLayout.context,
            R.layout.consumer_kit_drag_drop_letters_landscape,
            parentLayout
        )
    }

    private val context = parentLayout.context

    private val resources = context.resources

    /**
     * bindSlide passes this to calculateKeyLetterSize, so it is created even for slides without a
     * keyboard.
     */
    private val keyboard: Keyboard by lazy {
        Keyboard.forLanguage(Configuration.language)
    }

    /**
     * Reset by addShift whenever the keyboard is rebuilt; it decides whether updateKeyCase
     * uppercases or lowercases the keys.
     */
    private var isShiftOn = false
    /**
     * Set while updateKeyboardShift recases the keys and cleared one message-loop turn later;
     * shift clicks are ignored while it is true.
     */
    private var isShiftChanging = false
    /**
     * Set as the tag of each enabled keyboard key frame; dragDropLetterDragViews compares the
     * dragged view's parent tag with it to tell keyboard keys from tiles already placed.
     */
    private val keyboardChildTag = "keyboardChildTag"

    /** size of one item, i.e. one letter */
    private var letterViewSize = 0

    /**
     * Used for the allowed-key set and for shift recasing. The lowercasing of expectedCombination
     * in bindSlide uses Configuration.locale instead.
     */
    private val locale: Locale by lazy {
        ConsumerLocale.getLocaleForLanguage(Configuration.language)
    }
    /**
     * The original-case correct word, shown as the feedback text; its character count sets the
     * width of the feedback box.
     */
    private var feedbackWord = ""
    /**
     * Empty until bindSlide runs. Its size sets how many destination slots and letter tiles are
     * built, and getAnswer validates against it.
     */
    private var expectedCombination: List<String> = emptyList()

    override val interactiveSlideHelper: InteractiveSlideHelper by lazy {
        InteractiveSlideHelper()
    }
    /**
     * Used both as the gap between views and in the size arithmetic of calculateKeyLetterSize,
     * setKeyboardWidth and addAnswerFeedbackText.
     */
    private val letterMargin = resources.getDimensionPixelSize(R.dimen.consumer_kit_keyboard_button_margin)

    private val singleImage: ImageView =
        parentLayout.findViewById(R.id.singleImage)
    private val destinationLayout: FlexboxLayout =
        parentLayout.findViewById(R.id.destinationLayout)
    private val keyboardSourceLayout: FlexboxLayout =
        parentLayout.findViewById(R.id.keyboardSourceLayout)
    private val letterSourceLayout: FlexboxLayout =
        parentLayout.findViewById(R.id.letterSourceLayout)
    private val verticalGuideline: Guideline =
        parentLayout.findViewById(R.id.verticalGuideline)
    private val spaceView: Space = parentLayout.findViewById(R.id.spaceView)

    /**
     * Attached to every draggable TextView (letter tiles, keyboard keys and placed copies) so that
     * touching one starts a drag.
     */
    private val touchListener: View.OnTouchListener
            by lazy { getTouchListener({
                ConsumerLog.i(it)
            }) }

    /**
     * Attached to the destination slots and to the source frames, which are the drop targets.
     * Every handled drop goes to dragDropLetterDragViews, and updateLayout runs again when the
     * drag finishes.
     */
    private val dragListener: View.OnDragListener by lazy {
        getDragListener(
            onDragFinished = {
                updateLayout()
            },
            logListener = {
                //NOOP
            },
            dragViewsFunction = { viewBeingDragged, dragResultLayout, viewLayoutParams ->
                dragDropLetterDragViews(viewBeingDragged, dragResultLayout, viewLayoutParams)
            }
        )
    }

    /**
     * Reads the destination children in order. It keeps fixed TextViews and filled slots (a
     * ViewGroup whose only child is a TextView) and skips empty slots, so the list is shorter
     * while slots are empty. Example: expected [c, a, t] with index 0 fixed, slot 1 holding "a"
     * and slot 2 empty gives [c, a].
     */
    override fun getAnswer(): Answer<List<String>> {
        val layout = destinationLayout
                as ViewGroup
        // The filter narrows the children to the two shapes that hold a letter, so the map below
        // can cast without checking again.
        val list = layout.executeToViewGroupChildren { it }
            .filter { it is TextView || it is ViewGroup && it.childCount == 1 && it.getChildAt(0) is TextView }
                as List<View>
        return list
            .map {
                // A filled slot holds its letter one level down, in the TextView created by
                // dragContentAddNewView or moved there by dragViews.
                if (it is ViewGroup) {
                    (it.getChildAt(0) as TextView).text.toString()
                } else {
                    (it as TextView).text.toString()
                }
            }
            .let {
                // answeredAt is the moment of the call, so showAnswerResults and every other
                // caller get a fresh timestamp.
                Answer(
                    slideId = content.slideId,
                    answer = it,
                    answeredAt = Date(),
                    isCorrect = StringListValidation(expectedCombination, it).isAnswerValid()
                )
            }
    }

    override fun isContentValidationBroken(): Boolean = DragDropLettersContentValidator(content).isValidationBroken()

    /**
     * The order matters here: expectedCombination must be set before the size callback builds the
     * views, and those views can only be built once the source layout has a measured width and
     * height.
     */
    override fun bindSlide() {
        // Taken from correctCombination before any lowercasing, so the feedback keeps the original
        // case.
        feedbackWord = content.correctCombination.joinToString("")
        // Only "freeform" keeps the case; every other textTransform value lowercases, so ["H",
        // "i"] becomes ["h", "i"]. Keyboard keys are compared against this list, so the case rule
        // also decides which keys are enabled.
        expectedCombination =
            if (content.properties.textTransform == "freeform")
                content.correctCombination
            else
                content.correctCombination
                    .map { word -> word.lowercase(Configuration.locale) }

        // A ratio of 0 is used below as the marker for "no image column".
        val textAreaWidthRatio =
            if (content.properties.imageLayout == "WITH_IMAGE")
                ResourcesCompat.getFloat(resources, R.dimen.consumer_kit_width_percent_narrow)
            else
                0.0f

        (verticalGuideline.layoutParams as ConstraintLayout.LayoutParams)
            .apply {
                // With no image, the guideline sits a fixed pixel distance from the start;
                // otherwise it sits at a fraction of the parent width. Assigning layoutParams
                // again in also() is what applies the change.
                if (textAreaWidthRatio == 0.0f) {
                    guideBegin = resources.getDimensionPixelSize(
                        R.dimen.consumer_kit_adaptive_spacing
                    )
                } else {
                    guidePercent = textAreaWidthRatio
                }
            }
            .also { verticalGuideline.layoutParams = it }

        // Only the chosen source is made visible here; the other one keeps whatever visibility the
        // inflated layout gave it.
        val viewToUse =
            if (content.properties.hasKeyboard) {
                keyboardSourceLayout
            } else {
                letterSourceLayout
            }
        viewToUse.visibility = View.VISIBLE

        // calculateKeyLetterSize divides the view's width and height, which are 0 before the first
        // layout, so the sizing waits for a layout pass when needed.
        if (viewToUse.isLaidOut)
        {
            letterViewSize = calculateKeyLetterSize(viewToUse, keyboard)
            afterLetterSizeCalculated()
        }
        else
        {
            viewToUse
                .viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener
                    {
                        override fun onGlobalLayout()
                        {
                            // The listener removes itself first, so the source and destination are
                            // built once; later layout passes do not rebuild them or reset placed
                            // letters.
                            viewToUse.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            letterViewSize = calculateKeyLetterSize(viewToUse, keyboard)

                            afterLetterSizeCalculated()
                        }
                    }
                )
        }

        // The image does not depend on letterViewSize, so it is bound at once instead of waiting
        // for the layout callback.
        bindImage()

    }

    /**
     * Runs only once letterViewSize is known. The destination is always built last, after
     * whichever source layout the slide uses.
     */
    private fun afterLetterSizeCalculated()
    {
        if (content.properties.hasKeyboard)
        {
            setKeyboardWidth(keyboardSourceLayout)
            bindKeyboardSourceLayout(keyboard, content)
        }
        else
        {
            bindLetterSourceLayout()
        }

        bindDestinationLayout()
    }

    /**
     * Fixes the keyboard's width so that exactly one full row of keys fits. Example: size 80,
     * margin 8 and 10 keys per row give (80 + 8) * 10 = 880 px. The parent must be a
     * ConstraintLayout, and the clone/applyTo pair keeps its other constraints.
     */
    private fun setKeyboardWidth(keyboardSourceLayout: FlexboxLayout)
    {
        val keyboardWidth = (letterViewSize + letterMargin) * keyboard.maxLettersHorizontal

        (keyboardSourceLayout.parent as ConstraintLayout)
            .let { parent ->
                ConstraintSet().apply {
                    clone(parent)
                    constrainWidth(keyboardSourceLayout.id, keyboardWidth)
                }.applyTo(parent)
            }
    }

    /**
     * The image is loaded only when the layout mode asks for it and an image is present.
     */
    private fun bindImage() {
        if ((content.properties.imageLayout == "WITH_IMAGE")
            && content.image != null
        ) {
            Image.loadTo(content.image, singleImage)
        }
    }

    /**
     * Builds one child per expected entry. A fixed index shows its letter as a static dark tile;
     * any other index becomes an empty dashed slot that accepts drops. getChildAt(charIndex) finds
     * the new child only because the layout is cleared first and each pass adds exactly one view.
     */
    private fun bindDestinationLayout() {
        destinationLayout.removeAllViews()
        for (charIndex in expectedCombination.indices) {
            if (charIndex in content.properties.fixedIndexes) {
                FlexboxLayout.inflate(
                    context,
                    R.layout.consumer_kit_layout_keyboard_letter,
                    destinationLayout
                )
                val letter = destinationLayout.getChildAt(charIndex) as TextView
                (letter.layoutParams as FlexboxLayout.LayoutParams)
                    .apply {
                        width = letterViewSize
                        height = letterViewSize
                    }
                    .also { letter.layoutParams = it }
                letter.id = View.generateViewId()
                letter.setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_corner_dark)
                letter.text = expectedCombination[charIndex]
                letter.setTextColorCompat(R.color.consumer_kit_dark_color)
            }
            else {
                // The themed LinearLayout is the empty-slot marker: updateLayout and getAnswer
                // tell filled from empty slots by whether it has a child.
                val item = LinearLayout(
                    ContextThemeWrapper(
                        context,
                        R.style.ConsumerKit_DragDrop_Layout_Letter
                    )
                )
                item.setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_dash_corner_blue)
                destinationLayout.addView(item)
                val layoutParams = item.layoutParams as FlexboxLayout.LayoutParams
                layoutParams.width = letterViewSize
                layoutParams.height = letterViewSize
                layoutParams.setMargins(letterMargin, 0, 0, 0)
                // This slot receives drops; dragContentAddNewView or dragViews later fills it with
                // a letter.
                with(destinationLayout.getChildAt(charIndex)) {
                    id = View.generateViewId()
                    setOnDragListener(dragListener)
                }
            }
        }
    }

    /**
     * Mirrors the destination index by index: fixed entries become static tiles, and the other
     * entries become FrameLayouts that hold a draggable TextView. Those TextViews are then given
     * the movable letters in a random order, so the tile order does not reveal the answer.
     */
    private fun bindLetterSourceLayout()
    {
        letterSourceLayout.removeAllViews()
        val viewsToDrag = mutableListOf<String>()
        for (charIndex in expectedCombination.indices) {
            if (charIndex in content.properties.fixedIndexes) {
                FlexboxLayout.inflate(
                    context,
                    R.layout.consumer_kit_layout_keyboard_letter,
                    letterSourceLayout
                )
                val letter = letterSourceLayout.getChildAt(charIndex) as TextView
                (letter.layoutParams as FlexboxLayout.LayoutParams)
                    .apply {
                        width = letterViewSize
                        height = letterViewSize
                    }
                    .also { letter.layoutParams = it }
                letter.id = View.generateViewId()
                letter.setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_corner_dark)
                letter.text = expectedCombination[charIndex]
                letter.setTextColorCompat(R.color.consumer_kit_dark_color)
            }
            else {
                viewsToDrag.add(expectedCombination[charIndex])
                FlexboxLayout.inflate(
                    context,
                    R.layout.consumer_kit_layout_keyboard_letter_drag_drop,
                    letterSourceLayout
                )
                // The frame is the drop target, and its TextView child is the part that is touched
                // and dragged.
                val letterIcon = letterSourceLayout.getChildAt(charIndex) as FrameLayout
                // make it draggable
                with(letterIcon) {
                    setOnDragListener(dragListener)
                    id = View.generateViewId()
                    val layoutParams = this.layoutParams as FlexboxLayout.LayoutParams
                    layoutParams.width = letterViewSize
                    layoutParams.height = letterViewSize
                    layoutParams.setMargins(letterMargin, 0, 0, letterMargin)
                }

                with(letterIcon.getChildAt(0) as TextView) {
                    id = View.generateViewId()
                    val layoutParams = this.layoutParams as FrameLayout.LayoutParams
                    layoutParams.width = letterViewSize
                    layoutParams.height = letterViewSize
                    this.layoutParams = layoutParams
                    setOnTouchListener(touchListener)
                    id = View.generateViewId()
                }
            }
        }

        // Fixed tiles are plain TextViews, so the safe cast returns null for them and they keep
        // their letter. Each frame's TextView takes one letter from the end of the shuffled list.
        // Example: expected [c, a, t] with index 0 fixed collects [a, t], and after a shuffle to
        // [t, a] child 1 gets "a" and child 2 gets "t".
        Collections
            .shuffle(viewsToDrag)

        letterSourceLayout.executeToViewGroupChildren {
            (it as? ViewGroup)?.getChildAt(0) as? TextView
        }
                            .forEach {
                                it?.text = viewsToDrag.removeLastOrNull()
                            }
    }

    /**
     * Centres rows that are shorter than the widest row with spacer views. Example: 10 keys per
     * row and a 7-key row give diff 3, which means sideAdd 1 and a half-width spacer, so each side
     * gets 1.5 key widths of space.
     */
    private fun bindKeyboardSourceLayout(keyboard: Keyboard, content: DragDropLettersContent) {
        keyboardSourceLayout.removeAllViews()

        val allowedCharacters = getKeyboardAllowedCharacters(content)

        val maxLettersHorizontal = keyboard.maxLettersHorizontal
        keyboard.letters.forEachIndexed { rowIndex, charRow ->
            var sideAdd = 0
            var hasHalfSide = false
            if (charRow.size < maxLettersHorizontal) {
                val diff = maxLettersHorizontal - charRow.size
                sideAdd = diff / 2
                hasHalfSide = diff % 2 != 0
            }

            // In freeform mode the last row also gets a shift key that takes one key width. A row
            // one short puts shift first, and a full row appends shift after its keys. Otherwise
            // shift replaces one left spacer: with 10 per row and 7 keys, the left side is a half
            // spacer plus shift and the right side is a half spacer plus one spacer, which totals
            // 10.
            val isLastRow = rowIndex == keyboard.letters.lastIndex
            val useShiftKey = content.properties.textTransform == "freeform"
            if (isLastRow && useShiftKey) {
                if (hasHalfSide && sideAdd == 0) {
                    addShift(letterViewSize)
                    addRowKeys(charRow, allowedCharacters)
                } else if (!hasHalfSide && sideAdd == 0) {
                    addRowKeys(charRow, allowedCharacters)
                    addShift(letterViewSize)
                } else {
                    // Here sideAdd will never be zero, so there is always one space in the side
                    addKeyboardEmptyViews(letterViewSize, sideAdd - 1, hasHalfSide)
                    addShift(letterViewSize)
                    addRowKeys(charRow, allowedCharacters)
                    addKeyboardEmptyViews(letterViewSize, sideAdd, hasHalfSide)
                }
            } else {
                addKeyboardEmptyViews(letterViewSize, sideAdd, hasHalfSide)
                addRowKeys(charRow, allowedCharacters)
                addKeyboardEmptyViews(letterViewSize, sideAdd, hasHalfSide)
            }
        }
    }

    /**
     * Enables only the letters the student must place (non-fixed entries) plus the extra
     * distractor terms, all lowercased. A key is matched as a single character, so an entry longer
     * than one character never enables a key.
     */
    private fun getKeyboardAllowedCharacters(content: DragDropLettersContent): Set<String> {
        val allowedCharacters = mutableSetOf<String>()
        expectedCombination.forEachIndexed { index, letter ->
            if (index !in content.properties.fixedIndexes) {
                allowedCharacters.add(letter.lowercase(locale))
            }
        }

        val additionalLetters = content.additionalTerms
        allowedCharacters.addAll(additionalLetters.map { it.lowercase(locale) })

        return allowedCharacters
    }

    /**
     * Maps each child in index order through core-ktx's get operator; this is the traversal used
     * by grading, shuffling, recasing and feedback.
     */
    private fun <T> ViewGroup.executeToViewGroupChildren(lambda: (view: View) -> T): List<T> =
        (0 until childCount).toList().map {
            lambda(this[it])
        }

    /**
     * Adds the shift button as the last keyboard child and resets both shift flags, so a rebuilt
     * keyboard always starts in lowercase.
     */
    private fun addShift(letterViewSize: Int) {
        FlexboxLayout.inflate(
            context,
            R.layout.consumer_kit_layout_keyboard_shift_button,
            keyboardSourceLayout
        )
        val image = keyboardSourceLayout.getChildAt(keyboardSourceLayout.childCount - 1) as ImageView
        val layoutParams = image.layoutParams as FlexboxLayout.LayoutParams
        layoutParams.width = letterViewSize
        layoutParams.height = letterViewSize
        image.layoutParams = layoutParams
        isShiftOn = false
        isShiftChanging = false
        image.setOnClickListener {
            if (isShiftChanging) {
                return@setOnClickListener
            }
            isShiftOn = !isShiftOn

            // A new drawable is loaded on each click, and mutate() is called before tinting so the
            // white filter does not affect other users of the same drawable.
            val shiftIcon = AppCompatResources.getDrawable(
                context,
                R.drawable.consumer_kit_ic_keyboard_capslock
            )

            if (isShiftOn) {
                shiftIcon
                    ?.mutate()
                    ?.apply {
                        applyColorFilterIn(Color.WHITE)
                    }
                    ?.also { image.setImageDrawable(it) }

                image.setBackgroundResource(
                    R.drawable.consumer_kit_ripple_shape_rectangle_corner_solid_blue
                )
            } else {
                image.setImageDrawable(shiftIcon)

                image.setBackgroundResource(
                    R.drawable.consumer_kit_ripple_shape_rectangle_corner_blue
                )
            }
            updateKeyboardShift()
        }
    }

    private fun updateKeyboardShift() {
        // isShiftChanging is set to prevent clicks on the shift button
        // while the key letters are being changed
        isShiftChanging = true
        // Collects the TextView inside each enabled key frame and each bare disabled key; spacers
        // and the shift ImageView map to null and are dropped.
        keyboardSourceLayout.executeToViewGroupChildren {
            when {
                it is ViewGroup
                        && it.childCount != 0
                        && it.getChildAt(0) is TextView -> it.getChildAt(0) as TextView

                it is TextView -> it

                else -> null
            }
        }
            .filterNotNull()
            .forEach { updateKeyCase(it) }
        // The flag is cleared only after messages already in the queue have run, so a shift click
        // still waiting in the queue is ignored.
        keyboardSourceLayout.post {
            isShiftChanging = false
        }
    }

    /**
     * Keys in keyboard.noUpperCaseList are left unchanged. The key's text is what
     * dragContentAddNewView copies into a slot, so the shift state decides the case of each placed
     * letter.
     */
    private fun updateKeyCase(letterTextView: TextView) {
        val text = letterTextView.text.toString()
        if (text in keyboard.noUpperCaseList) {
            return
        }
        if (isShiftOn) {
            text.uppercase(locale)
        } else {
            text.lowercase(locale)
        }
            .also { letterTextView.text = it }
    }

    /**
     * Each character becomes an enabled drag key when it is in the allowed set and a disabled key
     * otherwise. Both take the same width, so row spacing stays the same.
     */
    private fun addRowKeys(
        row: Array<Char>,
        allowedList: Set<String>
    ) {
        row.forEach {
            if (allowedList.contains(it.toString())) {
                addEnabledKeyboardLetterView(it, letterViewSize)
            } else {
                addDisabledKeyboardLetterView(it, letterViewSize)
            }
        }
    }

    /**
     * The half spacer uses integer division, so a size of 81 gives a 40 px spacer. It comes before
     * the full spacers on each side.
     */
    private fun addKeyboardEmptyViews(
        letterViewSize: Int,
        sideAdd: Int,
        hasHalfSide: Boolean
    ) {
        if (hasHalfSide) {
            addKeyboardSingleEmptyView(letterViewSize / 2, letterViewSize)
        }

        repeat(sideAdd) {
            addKeyboardSingleEmptyView(letterViewSize, letterViewSize)
        }
    }

    /**
     * A plain View with fixed dimensions that only takes up space and has no listeners.
     */
    private fun addKeyboardSingleEmptyView(
        width: Int,
        height: Int
    ) {
        val view = View(context)
        val layoutParam = FlexboxLayout
            .LayoutParams(0, 0)
            .let {
                it.width = width
                it.height = height
                it
            }

        view.layoutParams = layoutParam

        keyboardSourceLayout.addView(view)
    }

    /**
     * The frame receives drops and carries keyboardChildTag; its TextView child starts drags and
     * holds the letter that is copied into a slot.
     */
    private fun addEnabledKeyboardLetterView(letter: Char, letterViewSize: Int) {
        FlexboxLayout.inflate(
            context,
            R.layout.consumer_kit_layout_keyboard_letter_drag_drop,
            keyboardSourceLayout
        )
        val key = keyboardSourceLayout.getChildAt(keyboardSourceLayout.childCount - 1) as FrameLayout
        // make it draggable
        with(key) {
            setOnDragListener(dragListener)
            id = View.generateViewId()
            // marks the key as coming from the keyboard, checked when it is dropped
            tag = keyboardChildTag
            val layoutParams = this.layoutParams as FlexboxLayout.LayoutParams
            layoutParams.width = letterViewSize
            layoutParams.height = letterViewSize
            layoutParams.setMargins(letterMargin, 0, 0, letterMargin)
        }

        val text = key.getChildAt(0) as TextView
        text.id = View.generateViewId()
        val layoutParams = text.layoutParams as FrameLayout.LayoutParams
        layoutParams.width = letterViewSize
        layoutParams.height = letterViewSize
        text.layoutParams = layoutParams
        text.setOnTouchListener(touchListener)
        text.text = letter.toString()
        text.id = View.generateViewId()
    }

    /**
     * A disabled TextView with no touch listener, so it is shown but can never be dragged.
     */
    private fun addDisabledKeyboardLetterView(letter: Char, letterViewSize: Int) {
        FlexboxLayout.inflate(
            context,
            R.layout.consumer_kit_layout_keyboard_letter,
            keyboardSourceLayout
        )
        val view = keyboardSourceLayout.getChildAt(keyboardSourceLayout.childCount - 1) as TextView
        view.text = letter.toString()
        val layoutParams = view.layoutParams as FlexboxLayout.LayoutParams
        layoutParams.width = letterViewSize
        layoutParams.height = letterViewSize
        view.layoutParams = layoutParams
        view.isEnabled = false
    }

    /**
     * Decides what a drop does, using parent chains: viewBeingDragged is a TextView, its parent is
     * a frame or slot, and that parent's parent is one of the flexbox layouts. Drops onto the
     * keyboard are ignored. Keyboard keys are copied into the target. Tiles leaving or entering
     * the letter source, and letters moving between destination slots, go to dragViews. Anything
     * else does nothing. The first matching case wins.
     */
    private fun dragDropLetterDragViews(
        viewBeingDragged: View,
        dragResultLayout: ViewGroup,
        viewLayoutParams: (View.() -> ViewGroup.LayoutParams)?
    )
    {
        // dragResultLayout is the frame or slot that received the drop, so its parent is the
        // flexbox it belongs to.
        if ((dragResultLayout.parent as ViewGroup).id == keyboardSourceLayout.id) {
            // drag to keyboard does nothing
            return
        }
        when {
            // dragging a keyboard key places a copy of its letter
            (viewBeingDragged.parent as ViewGroup)
                .tag
                    == keyboardChildTag
                    -> dragContentAddNewView(dragResultLayout, viewBeingDragged)

            (viewBeingDragged.parent.parent as ViewGroup)
                .id == letterSourceLayout.id
                    -> dragViews(viewBeingDragged, dragResultLayout, viewLayoutParams)

            (dragResultLayout.parent as ViewGroup)
                .id == letterSourceLayout.id
                    -> dragViews(viewBeingDragged, dragResultLayout, viewLayoutParams)

            // only replace drag from destination to destination
            (dragResultLayout.parent as ViewGroup)
                .id == destinationLayout.id &&
                    (viewBeingDragged.parent as ViewGroup)
                        .parent
                            .let {
                                // The slot holding the dragged letter must itself sit in the
                                // destination, so letters can only move between slots there.
                                it as ViewGroup
                                it.id == destinationLayout.id
                            }
            -> dragViews(viewBeingDragged, dragResultLayout, viewLayoutParams)

            // skip other operations
            else -> {}
        }
        // Runs after every drop that was not onto the keyboard, keeping the answer-check state in
        // line with how many slots are filled.
        updateLayout()
    }

    /**
     * Clears the target slot and puts a new TextView carrying the key's text into it, replacing
     * any letter already there. The key stays on the keyboard, so the same letter can be placed
     * again; the copy gets the touch listener so it can later move between slots.
     */
    private fun dragContentAddNewView(
        dragResultLayout: ViewGroup,
        viewBeingDragged: View
    ) {
        with(dragResultLayout) {
            removeAllViews()
            // Inside with(dragResultLayout), a bare context would resolve to the view's own
            // property, so the holder's context is named explicitly.
            LinearLayout.inflate(this@DragDropLettersViewHolder.context, R.layout.consumer_kit_layout_keyboard_letter, this)
            val text = getChildAt(childCount - 1) as TextView
            text.id = View.generateViewId()
            text.text = (viewBeingDragged as TextView).text
            val layoutParams = text.layoutParams as LinearLayout.LayoutParams
            layoutParams.width = letterViewSize
            layoutParams.height = letterViewSize
            layoutParams.setMargins(0, 0, 0, 0)
            text.isEnabled = true
            text.setOnTouchListener(touchListener)
        }
    }

    /**
     * Adds the correct word as a TextView as wide as the row of letter boxes. Example: "cat" with
     * size 80 and margin 8 gives 3 * 88 - 8 = 256 px. When the answer is correct, the text covers
     * the destination and the destination is made fully transparent. When it is wrong, the text
     * sits just above the destination with a warning icon.
     */
    private fun addAnswerFeedbackText(
        isCorrect: Boolean,
        correctAnswerWord: String
    ) {
        ConstraintLayout.inflate(
            context,
            R.layout.consumer_kit_layout_keyboard_letter,
            parentLayout
        )

        // The inflated view is found as the parent's last child, which holds only because inflate
        // appends it at the end.
        val feedbackText = parentLayout.getChildAt(parentLayout.childCount - 1) as TextView
        with(feedbackText) {
            val layoutParams = this.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.width = correctAnswerWord.length * (letterViewSize + letterMargin) - letterMargin
            layoutParams.height = letterViewSize
            this.layoutParams = layoutParams
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            setPadding(resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxs), 0, 0, 0)
            setBackgroundResource(
                if (isCorrect) R.drawable.consumer_kit_shape_rectangle_corner_green
                else R.drawable.consumer_kit_shape_rectangle_corner_yellow
            )
            setTextColorCompat(R.color.consumer_kit_dark_color)
            text = correctAnswerWord
            // Selectable text lets the student copy the correct word.
            setTextIsSelectable(true)

            with(ConstraintSet()) {
                clone(parentLayout)
                connect(id, ConstraintSet.START, destinationLayout.id, ConstraintSet.START)
                if (isCorrect) {
                    connect(id, ConstraintSet.BOTTOM, destinationLayout.id, ConstraintSet.BOTTOM)
                } else {
                    val spacing = resources
                        .getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxs)
                    connect(id, ConstraintSet.BOTTOM, destinationLayout.id, ConstraintSet.TOP, spacing)
                }
                applyTo(parentLayout)
            }
        }

        if (isCorrect) {
            destinationLayout.alpha = 0.0f
        } else {
            interactiveSlideHelper
                .addResultImageOnStartCenter(
                    feedbackText,
                    R.drawable.consumer_kit_ic_warning,
                    resources.getDimensionPixelSize(R.dimen.consumer_kit_code_4)
                )
        }
    }

    /**
     * Colours each destination position green or red by comparing it with the expected entry.
     * getAnswer skips empty slots, so equal sizes mean every slot is filled and answer[index]
     * lines up with child index. Otherwise the method returns without colouring anything. Filled
     * slots also lose their drag and touch listeners, which stops any further moves.
     */
    private fun setAnswerFeedback(answer: List<String>, correct: List<String>) {
        if (answer.size != correct.size) {
            return
        }
        val colorGreen = ContextCompat
            .getColor(context, R.color.consumer_kit_green)
        val colorRed = ContextCompat
            .getColor(context, R.color.consumer_kit_dark_red)
        val colorDark = ContextCompat
            .getColor(context, R.color.consumer_kit_dark_color)
        destinationLayout.executeToViewGroupChildren { it }
                .forEachIndexed { index, view ->
                    val isAnswerEqual = answer[index] == correct[index]
                    if (view is TextView) {
                        view.setTextColor(colorDark)
                        view.background?.applyColorFilterIn(
                            if (isAnswerEqual) colorGreen
                            else colorRed
                        )
                    } else if (
                        view is ViewGroup
                        && view.childCount == 1
                        && view.getChildAt(0) is TextView
                    ) {
                        view.setOnDragListener(null)
                        with(view.getChildAt(0) as TextView) {
                            setOnTouchListener(null)
                            setTextColor(colorDark)
                            setBackgroundCompat(R.drawable.consumer_kit_shape_rectangle_corner_blue)
                            background?.applyColorFilterIn(
                                if (isAnswerEqual) colorGreen
                                else colorRed
                            )
                        }
                    }
                }
    }

    /**
     * Columns are the keyboard's widest row or the number of expected entries, and rows are the
     * keyboard's row count or 1. The size is the smaller of the per-column share and the max size,
     * further limited by the per-row height on a keyboard, then raised to the min size. Example:
     * width 1000, margin 8 and 10 columns give (1000 - 80) / 10 = 92 px before those limits.
     */
    private fun calculateKeyLetterSize(view: View, keyboard: Keyboard): Int {
        val nrOfHorizontalLetter =
            if (content.properties.hasKeyboard)
                keyboard.maxLettersHorizontal
            else
                content.correctCombination.size

        val nrOfLetterRows =
            if (content.properties.hasKeyboard)
                keyboard.nrOfRows
            else
                1

        val useLetterSide = min(
            (view.width - letterMargin * nrOfHorizontalLetter) / nrOfHorizontalLetter,
            resources.getDimensionPixelSize(R.dimen.consumer_kit_draggable_max_size)
        )

        val useLetterHeight = if (content.properties.hasKeyboard)
            min(
                useLetterSide,
                (view.height - nrOfLetterRows * letterMargin) / nrOfLetterRows
            ) else
            useLetterSide

        return max(
            useLetterHeight,
            resources.getDimensionPixelSize(R.dimen.consumer_kit_keyboard_button_min_size)
        )
    }

    /**
     * Answer checking is allowed only when no slot is empty. complete counts slots that hold a
     * letter, and incomplete counts the children that are not LinearLayouts, which are the fixed
     * tiles. Their sum equals the child count exactly when no empty LinearLayout is left.
     */
    private fun updateLayout() {
        val map = destinationLayout.executeToViewGroupChildren { it }

        val complete = map.mapNotNull {
            it as? LinearLayout
        }
            .filter {
                it.childCount > 0
            }
                .count()

        val incomplete = map
            .filter { it !is LinearLayout}
                .count()

        if ((complete + incomplete) == destinationLayout.childCount)
        {
            interactiveSlideHelper.allowAnswerCheck()
            return
        }

        interactiveSlideHelper.blockAnswerCheck()
    }

    /**
     * Blocks both sources with click blockers, grades the destination and adds the feedback word.
     * Per-letter colours are added only for a wrong answer, and the result icon is then placed at
     * the start of the destination.
     */
    override fun showAnswerResults() {
        interactiveSlideHelper.addClickBlockerAboveView(
            keyboardSourceLayout,
            parentLayout
        )
        interactiveSlideHelper.addClickBlockerAboveView(
            letterSourceLayout,
            parentLayout
        )
        val answer = getAnswer()

        val resultImageDrawable =
            if (answer.isCorrect)
            {
                addAnswerFeedbackText(
                    isCorrect = true,
                    correctAnswerWord = feedbackWord
                )
                R.drawable.consumer_kit_ic_correct
            }
            else
            {
                addAnswerFeedbackText(
                    isCorrect = false,
                    correctAnswerWord = feedbackWord
                )
                setAnswerFeedback(
                    answer = answer.answer,
                    correct = expectedCombination
                )
                R.drawable.consumer_kit_ic_wrong
            }

        interactiveSlideHelper
            .addResultImageOnStartCenter(
                destinationLayout,
                resultImageDrawable,
                0
            )
    }

    /**
     * Stores the listener on the helper, the same object that updateLayout calls to allow or block
     * the answer check.
     */
    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper
            .checkAnswerStateListener = actions.checkAnswerStateListener
    }
}
