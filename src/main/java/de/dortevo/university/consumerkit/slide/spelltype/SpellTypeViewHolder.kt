/*
 * Renders a fill-in-the-gap spelling slide: the sentence's "$1" placeholder is replaced by a run
 * of '#' characters painted white, and an edit text is placed over that run so the user types the
 * missing word there. bindSlide must run first, because it fills correctAnswers, sets up the image
 * and question, sizes and positions the edit text, and attaches the listeners. getAnswer compares
 * the trimmed input with the accepted spellings, and showAnswerResults calls it again to lock the
 * field, add a correct or wrong icon and tint, and reveal the completed sentence when the answer
 * is wrong. The lifecycle listener hides the keyboard on pause, and on destroy it also detaches
 * the watcher.
 */
package de.dortevo.university.consumerkit.slide.spelltype

import android.graphics.Rect
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.dragdrop.missingwords.TextSizeHelper
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.hideSoftKeyboard
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener

import java.util.Date
import java.util.regex.Pattern

class SpellTypeViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: SpellTypeContent
) : BaseViewHolder<SpellTypeContent, Boolean>, ShowAnswerSlide {
    private val context = parentLayout.context
    private val resources = context.resources
    /**
     * Filled only by bindSlide, which appends and never clears, so getAnswer and the gap width
     * both depend on bindSlide having run first.
     */
    private val correctAnswers = mutableListOf<String>()

    init {
        // Kotlin runs init blocks and property initializers in declaration order, so the layout
        // must be inflated here, before the findViewById properties below look up its views.
        ConstraintLayout.inflate(context, R.layout.consumer_kit_spell_type, parentLayout)
    }

    private val imageViewStart: ImageView = parentLayout.findViewById(R.id.imageViewStart)
    private val questionTextView: TextView = parentLayout.findViewById(R.id.questionTextView)
    private val feedbackTextView: TextView = parentLayout.findViewById(R.id.feedbackTextView)
    private val warningImageView: ImageView = parentLayout.findViewById(R.id.warningImageView)
    private val sentenceTextView: TextView = parentLayout.findViewById(R.id.sentenceTextView)
    private val editText: AppCompatEditText = parentLayout.findViewById(R.id.editText)
    private val sentenceBarrier: Barrier = parentLayout.findViewById(R.id.sentenceBarrier)
    private val scrollView: ScrollView = parentLayout.findViewById(R.id.scrollView)

    /**
     * Lazy, so the helper is created on first measurement, after sentenceTextView has been found.
     */
    private val textSizeHelper: TextSizeHelper by lazy { TextSizeHelper(sentenceTextView) }

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // do nothing
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // do nothing
        }

        // Every edit that leaves non-empty text reports a first action, so repeated calls reach
        // InteractiveSlideHelper, which decides what a repeat means.
        override fun afterTextChanged(s: Editable?) {
            if ((editText.text?.length ?: 0) > 0) {
                interactiveSlideHelper.invokeUserFirstAction()
            }
        }
    }

    override val interactiveSlideHelper: InteractiveSlideHelper =
        InteractiveSlideHelper()

    override fun getSlideLifecycleListener(): SlideLifecycleListener = object : SlideLifecycleListener {
            override fun onSlidePause() {
                closeKeyboard()
            }

            // Removing the watcher stops later text changes from reaching interactiveSlideHelper
            // after teardown.
            override fun onDestroy() {
                closeKeyboard()
                editText.removeTextChangedListener(textWatcher)
                editText.clearFocus()
            }
        }

    /**
     * The match is exact and case-sensitive after trimming, so " Haus " matches an accepted "Haus"
     * but "haus" does not. The Boolean answer mirrors isCorrect, and answeredAt is the moment of
     * this call.
     */
    override fun getAnswer(): Answer<Boolean> {
        val usersAnswer = editText.text?.toString()?.trim() ?: ""
        val isCorrect = correctAnswers.contains(usersAnswer)
        return Answer(
            slideId = content.slideId,
            answer = isCorrect,
            answeredAt = Date(),
            isCorrect = isCorrect
        )
    }

    override fun isContentValidationBroken(): Boolean = SpellTypeContentValidator(content).isValidationBroken()

    override fun showAnswerResults() {
        editText.isEnabled = false
        editText.isClickable = false
        editText.isCursorVisible = false

        // The verdict is computed again from the current text rather than stored, so it reflects
        // the field as it is now.
        if (getAnswer().isCorrect) {
            addResultImageOnEndCenterInside(editText, R.drawable.consumer_kit_ic_correct)
            editText.backgroundTintList = ContextCompat.getColorStateList(context, R.color.consumer_kit_green)
        } else {
            addResultImageOnEndCenterInside(editText, R.drawable.consumer_kit_ic_wrong)
            editText.backgroundTintList = ContextCompat.getColorStateList(context, R.color.consumer_kit_dark_red)
            feedbackTextView.visibility = View.VISIBLE
            warningImageView.visibility = View.VISIBLE
            // The main answer, not a variation, is filled into the untrimmed sentence to show the
            // expected solution.
            feedbackTextView.text = content.sentence.replace("$1", content.answer)
        }
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun bindSlide() {
        // The image appears only for the WITH_IMAGE layout when an image is set; otherwise the
        // vertical guideline moves to 0 percent, so the content starts at the left edge.
        if (content.properties.layout == "WITH_IMAGE" && content.image != null) {
            imageViewStart.visibility = View.VISIBLE
            Image.loadTo(content.image, imageViewStart)
        } else {
            imageViewStart.visibility = View.GONE
            val constraintSet = ConstraintSet()
            constraintSet.clone(parentLayout)
            constraintSet.setGuidelinePercent(R.id.verticalGuideLine, 0F)
            constraintSet.applyTo(parentLayout)
        }
        // This has to happen before bindSentence, because the gap is sized to the widest of these
        // spellings.
        correctAnswers.addAll(content.correctVariations)
        correctAnswers.add(content.answer)
        if (content.question.isNullOrBlank()) {
            questionTextView.visibility = View.GONE
        } else {
            questionTextView.text = content.question
        }
        bindEditText()
        bindSentence()

        setListeners()
    }

    private fun bindEditText() {
        editText.backgroundTintList =
            ContextCompat.getColorStateList(context, R.color.consumer_kit_primary_color)
        editText.visibility = View.VISIBLE
        editText.isFocusable = true
        // Focus is cleared in a posted runnable, which runs after the current message, so the
        // field does not keep focus from the initial layout pass.
        editText.post {
            editText.clearFocus()
        }
    }

    private fun bindSentence() {
        // The correct icon's width is added so the field keeps room for the result icon that
        // addResultImageOnEndCenterInside places at its end.
        val correctImage = ContextCompat.getDrawable(context, R.drawable.consumer_kit_ic_correct)!!
        val maxWordWidth = getMaxMissingWordWidth(correctAnswers) + correctImage.intrinsicWidth
        val maskedMissingWord = getMaskedHiddenWord(maxWordWidth)
        val formattedSentence = content.sentence.trim().replace("$1", maskedMissingWord)
        val missingLocation = getMissingLocationInString(formattedSentence, maskedMissingWord)
        val spannableString = getSpannedSentence(formattedSentence, missingLocation)
        sentenceTextView.text = spannableString

        // positionEditText needs sentenceTextView's layout. If the view is not laid out yet, a
        // global layout listener defers the call and removes itself, so it runs only once.
        if (sentenceTextView.isLaidOut) {
            positionEditText(missingLocation, maxWordWidth)
        } else {
            // Position the edit text once, after the sentence has been laid out
            sentenceTextView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        sentenceTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        positionEditText(missingLocation, maxWordWidth)
                    }
                }
            )
        }
    }

    /**
     * The fold starts from the minimum word size and keeps the largest measured spelling width
     * plus twice the code_8 padding. For example, with a minimum of 100, padding of 16 and
     * spellings measuring 70 and 120, the result is max(100, 86, 136) = 136. An empty list returns
     * the minimum.
     */
    private fun getMaxMissingWordWidth(correctAnswers: List<String>): Int {
        // Word width or minimum size
        val padding = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_8) * 2
        return correctAnswers.fold(resources.getDimensionPixelSize(R.dimen.consumer_kit_drag_drop_word_size)) { maxWidth, s ->
            Math.max(maxWidth, textSizeHelper.getTextSize(s) + padding)
        }
    }

    /**
     * Converts a pixel width into a count of '#' characters and rounds the last one. With a width
     * of 136 and a '#' of 10 pixels, 13.6 gives 13 '#' plus one more '#' because 0.6 > 0.5. With
     * 13.4 it gives 13 '#' plus a space.
     */
    private fun getMaskedHiddenWord(missingWordWidth: Int): String {
        val hiddenCharWidth = textSizeHelper.getTextSize("#")
        val missingWordWidthInChars = missingWordWidth.toDouble() / hiddenCharWidth
        val mantissa = missingWordWidthInChars - missingWordWidthInChars.toInt()
        val last: String = if (mantissa > 0.5) "#" else " "
        return "#".repeat(Math.floor(missingWordWidthInChars).toInt()) + last
    }

    private fun getMissingLocationInString(formattedSentence: String, maskedMissingWord: String): Pair<Int, Int> {
        // The mask is compiled as a regex, and '#' and space have no special meaning in it. The
        // loop keeps the last match, so if the run occurs more than once, the last occurrence
        // wins. With no match, the range stays (0, 0).
        val missingLocationPos = Pattern.compile(maskedMissingWord).matcher(formattedSentence)
        var missingLocation = Pair(0, 0)
        while (missingLocationPos.find()) {
            missingLocation = Pair(missingLocationPos.start(), missingLocationPos.end())
        }
        return missingLocation
    }

    private fun getSpannedSentence(formattedSentence: String, missingLocation: Pair<Int, Int>): SpannableString {
        val spannableString = SpannableString(formattedSentence)
        // Only the mask range is coloured white. For a (0, 0) range, the span covers no
        // characters.
        spannableString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.consumer_kit_white)),
                missingLocation.first,
                missingLocation.second,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        return spannableString
    }

    @VisibleForTesting
    internal fun positionEditText(missingLocation: Pair<Int, Int>, maskedWordWidth: Int) {
        // Returns without positioning if the text view has no layout yet.
        val layout = sentenceTextView.layout ?: return
        val startLocInString = missingLocation.first
        val endLocInString = missingLocation.second

        val parent = sentenceTextView.parent as ConstraintLayout
        val lineNumberForSpace = layout.getLineForOffset(startLocInString)

        // spaceTop is the top of the line holding the gap's first character, in the text view's
        // coordinates including its top padding, and spaceStart is that character's x offset.
        val spaceTop = layout.getLineTop(lineNumberForSpace) + sentenceTextView.paddingTop
        val spaceStart = layout.getPrimaryHorizontal(startLocInString)

        val text = sentenceTextView.text.toString()
        val bounds = Rect()
        sentenceTextView.paint.getTextBounds(text, startLocInString, endLocInString, bounds)

        // Make the edit text as wide as the masked word
        val layoutParams = editText.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.width = maskedWordWidth
        editText.layoutParams = layoutParams

        // Centres the field on the sentence line, shifted up by the code_2 dimension. For example,
        // with a field height of 120 and a line height of 60, the result is 60 - 30 = 30 minus
        // that dimension.
        val lineMargin = (editText.height / 2) - (sentenceTextView.lineHeight / 2) -
            resources.getDimensionPixelSize(R.dimen.consumer_kit_code_2)

        ConstraintSet().apply {
            clone(parent)
            // The start margin equals the gap's horizontal offset, measured from the text view's
            // start.
            connect(
                editText.id,
                ConstraintSet.START,
                sentenceTextView.id,
                ConstraintSet.START,
                spaceStart.toInt()
            )

            // The offset is anchored to the barrier. Adding the text view's top and subtracting
            // the barrier's top converts spaceTop from text-view coordinates into the barrier's
            // frame, so the field lands on the gap's line.
            connect(
                editText.id,
                ConstraintSet.TOP,
                sentenceBarrier.id,
                ConstraintSet.BOTTOM,
                spaceTop - lineMargin + sentenceTextView.top - sentenceBarrier.top
            )

            applyTo(parent)
        }
    }

    private fun setListeners() {
        editText.addTextChangedListener(textWatcher)
        // The Done action hides the keyboard and consumes the event. Every other action returns
        // false, so it passes through.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                closeKeyboard()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        // Lifting a finger in the scroll view while the field has focus hides the keyboard.
        // Returning false leaves the touch for the scroll view to handle.
        scrollView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && editText.hasFocus()) {
                closeKeyboard()
            }

            false
        }
    }

    /**
     * The icon gets the edit text's line height and is pinned to the view's top, bottom and end,
     * so it sits centred vertically inside the field's end edge, in the width that bindSentence
     * reserved.
     */
    private fun addResultImageOnEndCenterInside(view: View, @DrawableRes imageRes: Int) {
        val parent = view.parent as ConstraintLayout

        val imageView = interactiveSlideHelper.addImageViewToParent(parent, imageRes)

        val constraintSet = ConstraintSet()
        constraintSet.clone(parent)
        constraintSet.constrainWidth(imageView.id, ConstraintSet.WRAP_CONTENT)
        constraintSet.constrainHeight(imageView.id, editText.lineHeight)
        constraintSet.connect(
            imageView.id,
            ConstraintSet.TOP,
            view.id,
            ConstraintSet.TOP
        )
        constraintSet.connect(
            imageView.id,
            ConstraintSet.BOTTOM,
            view.id,
            ConstraintSet.BOTTOM
        )
        constraintSet.connect(
            imageView.id,
            ConstraintSet.END,
            view.id,
            ConstraintSet.END,
            0
        )
        constraintSet.applyTo(parent)
    }

    /**
     * Runs hideSoftKeyboard with editText as the receiver.
     */
    private fun closeKeyboard() = with(editText) {
        hideSoftKeyboard()
    }
}
