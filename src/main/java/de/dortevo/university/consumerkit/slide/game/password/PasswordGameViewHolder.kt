/*
 * Runs a letter-guessing game in which the player reveals a hidden word by tapping keys on an
 * on-screen keyboard, and each wrong letter pops one balloon. bindSlide shows one balloon per try,
 * builds the keyboard once its container has a size, and draws the word as a row of blank or
 * revealed slots. Every accepted key goes through onLetterClick, which records the letter in
 * userInputChars and redraws the word. It pops a balloon on a miss, and a completed word or the
 * last popped balloon ends the game through gameOver. Keys with special variants also open a popup
 * row on long press, where the finger's sliding position selects the letter that is entered on
 * release.
 */
package de.dortevo.university.consumerkit.slide.game.password

import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

import com.google.android.flexbox.FlexboxLayout

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.OnAnswerCheckedListener
import de.dortevo.university.consumerkit.consumer.OnNextListener
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.NextSlide
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.common.Keyboard
import de.dortevo.university.consumerkit.util.getIntegerLong
import de.dortevo.university.consumerkit.util.getRawResourceUri
import de.dortevo.university.consumerkit.util.media.SlideAudioPlayerImpl
import de.dortevo.university.consumerkit.util.removeAnimatorAndListeners
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener
import de.dortevo.university.consumerkit.validation.PasswordGameAnswerValidation

import java.util.Date
import kotlin.math.max
import kotlin.math.min

class PasswordGameViewHolder(
  private val parentLayout: ConstraintLayout,
  override val content: PasswordGameContent,
) : BaseViewHolder<PasswordGameContent, String>, ShowAnswerSlide, NextSlide {

  companion object {
    /**
     * Scale applied to popup keys relative to normal keys; at 1f a popup key gets exactly the
     * normal key size.
     */
    const val expandedKeySizeRatio = 1f
  }

  private val context: Context = parentLayout.context
  private val resources: Resources = context.resources

  private var onAnswerCheckedListener: OnAnswerCheckedListener? = null
  private var onNextListener: OnNextListener? = null

  /**
   * Keyed by view id; every view that gets a balloon or star animation is stored here so onDestroy
   * can cancel its animator and listeners.
   */
  private val mapOfViewsAnimating: MutableMap<Int, View> by lazy {
    mutableMapOf()
  }
  private val audioPlayer by lazy { SlideAudioPlayerImpl(context) }

  /**
   * Letters entered so far, in lowercase keyboard form; bindSlide seeds it with '-' so hyphens in
   * the word show from the start.
   */
  private val userInputChars by lazy {
    mutableListOf<Char>()
  }

  private val keyboard: Keyboard by lazy {
    Keyboard.createPasswordKeyboard()
  }

  private val handler by lazy {
    Handler()
  }

  /**
   * Only the matched word characters in word order, rebuilt by bindPassword; getAnswer scores this
   * string against content.word.
   */
  private var answerPassword: String = ""

  private val balloonList by lazy { mutableListOf<View>() }

  internal val letterMargin: Int =
    resources.getDimensionPixelSize(R.dimen.consumer_kit_keyboard_button_margin)

  /**
   * Property initializers and init blocks run in declaration order, so the layout is inflated here
   * before the findViewById lookups below run.
   */
  init {
    View.inflate(context, R.layout.consumer_kit_password_game, parentLayout)
  }

  private val passwordLayout: LinearLayout = parentLayout.findViewById(R.id.passwordLayout)
  internal val keyboardLayout: FlexboxLayout = parentLayout.findViewById(R.id.keyboardLayout)
  internal val extendedKeyboardLayout: RelativeLayout =
    parentLayout.findViewById(R.id.extendedKeyboardLayout)
  private val hintTextView: TextView = parentLayout.findViewById(R.id.hintTextView)
  private val starImageView: ImageView = parentLayout.findViewById(R.id.starImageView)

  override val interactiveSlideHelper = InteractiveSlideHelper()

  override fun getAnswer(): Answer<String> {
    // Uses the revealed characters, not the raw input; for word "Ab-c" with input ['-', 'a', 'c'],
    // answerPassword is "A-c".
    val validation = PasswordGameAnswerValidation(content.word, answerPassword)
    return Answer(
      slideId = content.slideId,
      answer = answerPassword,
      answeredAt = Date(),
      isCorrect = validation.isAnswerValid(),
      score = validation.answerScore()
    )
  }

  /**
   * Returns a new listener object on every call; pause and resume only defer to the interface
   * defaults.
   */
  override fun getSlideLifecycleListener(): SlideLifecycleListener = object : SlideLifecycleListener {

    override fun onSlidePause() {
      super.onSlidePause()
    }

    override fun onSlideResume() {
      super.onSlideResume()
    }

    // Removing all handler callbacks also drops a next-slide post still pending from gameOver, and
    // nulling onNextListener stops anything that runs afterwards from advancing.
    override fun onDestroy() {
      mapOfViewsAnimating.forEach {
        it.value.removeAnimatorAndListeners()
      }
      mapOfViewsAnimating.clear()

      userInputChars.clear()
      audioPlayer.release()
      handler.removeCallbacksAndMessages(null)
      onNextListener = null
    }
  }

  override fun isContentValidationBroken(): Boolean {
    return PasswordGameContentValidation(content).isValidationBroken()
  }

  override fun bindSlide() {
    // Ten balloon ids exist, so content.gameProperties.numberOfTries must not exceed 10, or the
    // lookup below goes out of bounds.
    val balloonsIds = arrayOf<Int>(
      R.id.balloon1, R.id.balloon2, R.id.balloon3, R.id.balloon4, R.id.balloon5,
      R.id.balloon6, R.id.balloon7, R.id.balloon8, R.id.balloon9, R.id.balloon10
    )

    // Each shown balloon is one allowed miss; onWrongAnswer pops them from the end of balloonList.
    for (balloonIndex in 0 until content.gameProperties.numberOfTries) {
      val balloonView: View = parentLayout.findViewById(balloonsIds.get(balloonIndex))
      balloonView.visibility = View.VISIBLE
      balloonList.add(balloonView)
    }

    hintTextView.text = content.hint

    bindKeyboardLayout(keyboard)

    userInputChars.clear()
    // Pre-entering '-' means any hyphen in the word counts as already guessed, and it is never
    // offered as a keyboard key.
    userInputChars.addAll(listOf('-'))

    bindPassword(userInputChars, content.word)
  }

  /**
   * Reveals the whole word, including unguessed letters in grey, and blocks further input.
   */
  override fun showAnswerResults() {
    bindPasswordEnd(userInputChars, content.word)
  }

  override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
    onAnswerCheckedListener = actions.slideAnsweredCheckedListener
    interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
  }

  override fun setNextListener(listener: OnNextListener) {
    onNextListener = listener
  }

  override fun canParentPlayResultAudio(): Boolean {
    return false
  }

  /**
   * Clears the row and redraws one slot per word character, so it is called again after every
   * accepted letter.
   */
  private fun bindPassword(userInput: List<Char>, password: String) {
    passwordLayout.removeAllViews()

    answerPassword = ""
    var correctCharIndex = 0
    for (charIndex in password.indices) {
      val passwordCharacterValue = checkUserInputForLetter(userInput, password[charIndex])
      val passwordLetterView = if (passwordCharacterValue != null) {
        //correct letter in correct place, display value
        correctCharIndex++
        answerPassword += passwordCharacterValue
        passwordLetterView(passwordCharacterValue)
      } else {
        //incorrect letter
        passwordLetterViewEmpty()
      }

      passwordLayout.addView(passwordLetterView)
    }

    // The word is complete only when every character matched; this shows the correct icon first in
    // the row, plays the success sound, reports the answer and locks the keyboard.
    if (correctCharIndex == password.length) {
      passwordLayout.addView(passwordResultView(R.drawable.consumer_kit_ic_correct), 0)
      playCorrectSound()
      onAnswerCheckedListener?.answerChecked()
      gameOver()
    }
  }

  /**
   * Unlike bindPassword, every character is drawn as text, and answerPassword is left as it was.
   */
  private fun bindPasswordEnd(userInput: List<Char>, password: String) {
    passwordLayout.removeAllViews()

    var correctCharIndex = 0
    for (charIndex in password.indices) {
      val passwordCharacter = password[charIndex]
      val passwordCharacterValue = checkUserInputForLetter(userInput, password[charIndex])
      val passwordLetterView = if (passwordCharacterValue != null) {
        //correct letter in correct place, display value
        correctCharIndex++
        passwordLetterView(passwordCharacterValue)
      } else {
        //incorrect letter - will be always valid char not null
        passwordLetterView(passwordCharacter, showIncorrect = true)
      }

      passwordLayout.addView(passwordLetterView)
    }

    // Correct only if every character had already been guessed; otherwise the row starts with the
    // wrong icon.
    val resultIcon = if (correctCharIndex == password.length) {
      R.drawable.consumer_kit_ic_correct
    } else {
      R.drawable.consumer_kit_ic_wrong
    }
    passwordLayout.addView(passwordResultView(resultIcon), 0)

    //block keyboard input
    gameOver()
  }

  /**
   * Compares the lowercased word character with each entered char and returns the word's own
   * character, so case is kept in display; with input ['a'], word char 'A' gives 'A' and 'b' gives
   * null.
   */
  private fun checkUserInputForLetter(userInput: List<Char>, passwordChar: Char): Char? {
    val passwordCharValue = getKeyboardCharacterNormalized(passwordChar)
    return userInput.firstOrNull { char -> char == passwordCharValue }?.let { passwordChar }
  }

  /**
   * Uses the same lowercasing as checkUserInputForLetter, so a key counts as a hit only if it
   * equals some word character's lowercase form.
   */
  private fun isUserInputLetterInWord(userInputLetter: Char, word: String): Boolean {
    for (wordCharIndex in word.indices) {
      val passwordLetterValue = getKeyboardCharacterNormalized(word[wordCharIndex])
      if (userInputLetter == passwordLetterValue) {
        //correct character
        return true
      }
    }

    return false
  }

  private fun getKeyboardCharacterNormalized(passwordChar: Char): Char {
    return passwordChar.lowercaseChar()
  }

  /**
   * Blank slot with the same width as a letter view, so revealed and hidden characters line up.
   */
  private fun passwordLetterViewEmpty(): View {
    val view = View(context)
    view.layoutParams = LinearLayout.LayoutParams(
      resources.getDimensionPixelSize(R.dimen.consumer_kit_password_game_empty_letter_width),
      resources.getDimensionPixelSize(R.dimen.consumer_kit_password_game_empty_letter_height),
    )

    view.background = ContextCompat.getDrawable(context, R.drawable.consumer_kit_dark_line)

    return view
  }

  private fun passwordLetterView(letter: Char, showIncorrect: Boolean = false): View {
    val view = TextView(context)
    view.layoutParams = LinearLayout.LayoutParams(
      resources.getDimensionPixelSize(R.dimen.consumer_kit_password_game_empty_letter_width),
      ViewGroup.LayoutParams.WRAP_CONTENT
    )

    view.text = letter.toString()
    // getDimension returns pixels, hence the pixel unit.
    view.setTextSize(
      TypedValue.COMPLEX_UNIT_PX,
      resources.getDimension(R.dimen.consumer_kit_password_game_text_size)
    )
    view.gravity = Gravity.CENTER_HORIZONTAL

    view.setTextColor(
      ContextCompat.getColor(
        context, if (showIncorrect) {
          R.color.consumer_kit_text_grey
        } else {
          R.color.consumer_kit_dark_color
        }
      )
    )

    return view
  }

  private fun passwordResultView(@DrawableRes icon: Int): View {
    val imageView = ImageView(context).apply {
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT
      )
      scaleType = ImageView.ScaleType.CENTER_INSIDE
      setImageResource(icon)
    }
    return imageView
  }

  /**
   * Key size depends on the container's width and height, so the keyboard is only built once the
   * container has been laid out.
   */
  private fun bindKeyboardLayout(keyboard: Keyboard) {
    val sourceLayout = keyboardLayout

    if (sourceLayout.isLaidOut) {
      sourceLayout.removeAllViews()
      extendedKeyboardLayout.removeAllViews()

      val keyboardLetters = keyboard.letters
      val keyboardSpecialLetters: Map<Char, Array<Char>> = keyboard.specialLetters

      val letterSize = calculateKeyLetterSize(sourceLayout, keyboard)
      setKeyboardWidth(sourceLayout, letterSize + letterMargin)

      keyboardLetters.forEach { rowLetters ->

        val (sideAdd, halfSide) = if (rowLetters.size < keyboard.maxLettersHorizontal) {
          //add empty views before first and after last letter
          val missingLetters = keyboard.maxLettersHorizontal - rowLetters.size
          val halfSide = missingLetters % 2 != 0
          val majorSide = missingLetters / 2
          Pair(majorSide, halfSide)
        } else {
          //is full
          Pair(0, false)
        }

        //add empty views before first letter if necessary
        addKeyboardEmptyViews(letterSize, sideAdd, halfSide)

        //add letter keys
        rowLetters.forEach { letter ->
          val specialExtendedLetters = keyboardSpecialLetters.get(letter)
          // Keys that have entries in specialLetters get the expandable background and a hidden
          // popup row of variants.
          val letterView = addKeyboardLetterView(letter, specialExtendedLetters != null, letterSize)

          if (specialExtendedLetters == null) {
            // Plain keys are disabled after use inside onLetterClick.
            letterView.setOnClickListener {
              onLetterClick(letterView, letter, false)
            }
          } else {
            val letterExpandableView = addKeyboardExpandableLettersView(
              specialExtendedLetters, calculateExpandedKeyLetterSize(letterSize),
              letterView
            )
            letterView.setOnClickListener {
              onLetterClick(letterView, letter, true)
            }
            // Returning true consumes the long press, so the platform does not also deliver a
            // click when this finger lifts.
            letterView.setOnLongClickListener {
              expandedLetterLongPressed = true
              expandLetterView(letterExpandableView)
              true
            }
            // Tracks the same finger after the long press; returning false lets the key's normal
            // click and long-click handling continue.
            letterView.setOnTouchListener { _, event ->
              if (expandedLetterLongPressed) {
                when (event.actionMasked) {
                  MotionEvent.ACTION_MOVE -> {
                    //translate finger position into expanded keyboard coordinates
                    val location = IntArray(2)
                    // rawX is in screen coordinates, so the popup's screen left is subtracted;
                    // with popup left 300 and rawX 420, x inside the popup is 120.
                    letterExpandableView.getLocationOnScreen(location)
                    selectExpandableLetterBasedOnCoordinates(event.rawX - location[0], letterExpandableView)
                  }
                  // Release or cancel enters whichever popup letter is selected, if any, then
                  // hides the popup and ends the gesture.
                  MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    pressSelectedExpandableLetter(letterExpandableView)
                    expandLetterView()
                    expandedLetterLongPressed = false
                  }
                }
              }
              false
            }
          }
        }

        //add empty views after last letter if necessary
        addKeyboardEmptyViews(letterSize, sideAdd, halfSide)
      }
    } else {
      // Runs once, because the listener removes itself on the first layout pass; the body below
      // repeats the laid-out branch.
      sourceLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
          sourceLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

          sourceLayout.removeAllViews()
          extendedKeyboardLayout.removeAllViews()

          val keyboardLetters = keyboard.letters
          val keyboardSpecialLetters: Map<Char, Array<Char>> = keyboard.specialLetters

          val letterSize = calculateKeyLetterSize(sourceLayout, keyboard)
          setKeyboardWidth(sourceLayout, letterSize + letterMargin)

          keyboardLetters.forEach { rowLetters ->
            val (sideAdd, halfSide) =
              if (rowLetters.size < keyboard.maxLettersHorizontal) {
                //add empty views before first and after last letter
                val missingLetters = keyboard.maxLettersHorizontal - rowLetters.size
                val halfSide = missingLetters % 2 != 0
                val majorSide = missingLetters / 2
                Pair(majorSide, halfSide)
              } else {
                //is full
                Pair(0, false)
              }

            //add empty views before first letter if necessary
            addKeyboardEmptyViews(letterSize, sideAdd, halfSide)

            //add letter keys
            rowLetters.forEach { letter ->
              val specialExtendedLetters = keyboardSpecialLetters.get(letter)
              val letterView = addKeyboardLetterView(letter, specialExtendedLetters != null, letterSize)

              if (specialExtendedLetters == null) {
                letterView.setOnClickListener {
                  onLetterClick(letterView, letter, false)
                }
              } else {
                val letterExpandableView = addKeyboardExpandableLettersView(
                  specialExtendedLetters, calculateExpandedKeyLetterSize(letterSize),
                  letterView
                )

                letterView.setOnClickListener {
                  onLetterClick(letterView, letter, true)
                }
                letterView.setOnLongClickListener {
                  expandedLetterLongPressed = true
                  expandLetterView(letterExpandableView)
                  true
                }
                letterView.setOnTouchListener { _, event ->
                  if (expandedLetterLongPressed) {
                    when (event.actionMasked) {
                      MotionEvent.ACTION_MOVE -> {
                        //translate finger position into expanded keyboard coordinates
                        val location = IntArray(2)
                        letterExpandableView.getLocationOnScreen(location)
                        selectExpandableLetterBasedOnCoordinates(event.rawX - location[0], letterExpandableView)
                      }
                      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        pressSelectedExpandableLetter(letterExpandableView)
                        expandLetterView()
                        expandedLetterLongPressed = false
                      }
                    }
                  }
                  false
                }
              }
            }

            //add empty views after last letter if necessary
            addKeyboardEmptyViews(letterSize, sideAdd, halfSide)

          }
        }
      })
    }
  }

  /**
   * Fixes the keyboard width to a full row of keys; for size 80 and margin 8 with 10 keys per row,
   * the width is 880.
   */
  internal fun setKeyboardWidth(keyboardSourceLayout: FlexboxLayout, buttonWithMargin: Int) {
    //set view to keyboard max width
    val keyboardLayoutWidth = buttonWithMargin * keyboard.maxLettersHorizontal

    // keyboardLayout's parent must be a ConstraintLayout for this cast and the constraint change
    // to work.
    val binding = keyboardSourceLayout.parent as ConstraintLayout
    val constraintSet = ConstraintSet()
    constraintSet.clone(binding)
    constraintSet.constrainWidth(keyboardSourceLayout.id, keyboardLayoutWidth)
    constraintSet.applyTo(binding)
  }

  /**
   * Half-size spacer first, then sideAdd full spacers; called both before and after a row so the
   * two sides match.
   */
  internal fun addKeyboardEmptyViews(letterSize: Int, sideAdd: Int, halfSide: Boolean) {
    //add half-size empty view for an odd number of missing letters
    if (halfSide) {
      addKeyboardSingleEmptyView(letterSize / 2, letterSize)
    }
    for (index in 0 until sideAdd) {
      //add empty view
      addKeyboardSingleEmptyView(letterSize, letterSize)
    }
  }

  private fun addKeyboardSingleEmptyView(width: Int, height: Int) {
    val emptyView = View(context)
    val layoutParams = FlexboxLayout.LayoutParams(0, 0)
    layoutParams.width = width
    layoutParams.height = height
    emptyView.layoutParams = layoutParams
    keyboardLayout.addView(emptyView)
  }

  internal fun addKeyboardLetterView(letter: Char, expandable: Boolean, letterSize: Int): TextView {
    // Inflating with a parent attaches the key and returns the parent, so the new key is read back
    // as the last child.
    View.inflate(context, R.layout.consumer_kit_layout_keyboard_letter, keyboardLayout)

    //get letter view
    val letterView = keyboardLayout.getChildAt(keyboardLayout.childCount - 1) as TextView
    letterView.text = letter.toString()
    letterView.background = ContextCompat.getDrawable(
      context, if (expandable) {
        R.drawable.consumer_kit_selector_background_letter_expand
      } else {
        R.drawable.consumer_kit_selector_background_letter
      }
    )
    val layoutParams = letterView.layoutParams as FlexboxLayout.LayoutParams
    layoutParams.width = letterSize
    layoutParams.height = letterSize
    letterView.layoutParams = layoutParams
    letterView.isEnabled = true

    return letterView
  }

  /**
   * Builds one hidden popup row per expandable key and returns it; the row's children alternate
   * letter, delimiter, letter, which is why other methods walk it with step 2.
   */
  internal fun addKeyboardExpandableLettersView(
    specialExtendedLetters: Array<Char>, letterSize: Int,
    letterView: View,
  ): LinearLayout {
    View.inflate(context, R.layout.consumer_kit_layout_keyboard_expanded, extendedKeyboardLayout)

    //get layout of keyboard
    val expandedKeyboardLayout =
      extendedKeyboardLayout.getChildAt(extendedKeyboardLayout.childCount - 1) as LinearLayout

    specialExtendedLetters.forEach { letter ->
      //add delimiter line
      if (expandedKeyboardLayout.childCount != 0) {
        View.inflate(
          context, R.layout.consumer_kit_layout_keyboard_expanded_letter_delimiter,
          expandedKeyboardLayout
        )
      }

      //add letter
      View.inflate(context, R.layout.consumer_kit_layout_keyboard_expanded_letter, expandedKeyboardLayout)
      val letterExtendedView =
        expandedKeyboardLayout.getChildAt(expandedKeyboardLayout.childCount - 1) as TextView
      letterExtendedView.text = letter.toString()

      val layoutParams = letterExtendedView.layoutParams as ViewGroup.MarginLayoutParams
      layoutParams.width = letterSize
      layoutParams.height = letterSize
      letterExtendedView.layoutParams = layoutParams
      letterExtendedView.isEnabled = true

      // Popup letters are passed as non-expandable, so each one is disabled after it is entered
      // and can no longer be selected.
      letterExtendedView.setOnClickListener {
        onLetterClick(letterExtendedView, letter, false)
      }

    }

    //set new location of expanded keyboard layout
    letterView.post {
      // The popup is hidden (gone) and never laid out, so it is measured here to get its width.
      expandedKeyboardLayout.measure(
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
      )
      val keyboardWidth = expandedKeyboardLayout.measuredWidth
      // Runs after layout because the key's left is still 0 while the views are being built.
      val keyboardOffset = keyboardLayout.left + letterView.left

      val maxOffsetWidth = keyboardLayout.left + keyboardLayout.measuredWidth
      val diffWidth = keyboardOffset + keyboardWidth - maxOffsetWidth

      // With keyboard left 20 and width 880, the limit is 900; a key at offset 820 with a 240-wide
      // popup overshoots by 160, so the popup starts at 660.
      val finalOffset =
        if (diffWidth > 0) {
          maxOffsetWidth - keyboardWidth
        } else {
          keyboardOffset
        }

      val layoutParams = expandedKeyboardLayout.layoutParams as ViewGroup.MarginLayoutParams
      // The top margin lifts the popup one key height plus a fixed gap above the key's row.
      layoutParams.setMargins(
        finalOffset,
        //add offset
        keyboardLayout.top + letterView.top - letterSize - resources.getDimensionPixelSize(
          R.dimen.consumer_kit_keyboard_extended_keys_offset
        ),
        0, 0
      )
      expandedKeyboardLayout.layoutParams = layoutParams
    }

    //hide it
    expandedKeyboardLayout.visibility = View.GONE

    return expandedKeyboardLayout
  }

  /**
   * Marks as selected only enabled popup letters whose horizontal span contains x, so at most the
   * letters under the finger stay selected.
   */
  internal fun selectExpandableLetterBasedOnCoordinates(
    x: Float,
    layout: LinearLayout,
  ) {
    val childCount = layout.childCount
    for (childIndex in 0 until childCount step 2) {
      val passwordKeyTextView = layout.getChildAt(childIndex) as TextView
      passwordKeyTextView.isSelected =
        passwordKeyTextView.isEnabled && (passwordKeyTextView.x <= x) && ((passwordKeyTextView.x + passwordKeyTextView.measuredWidth) >= x)
    }
  }

  /**
   * Accepts null, in which case childCount is 0 and nothing is entered.
   */
  internal fun pressSelectedExpandableLetter(layout: LinearLayout?) {
    val childCount = layout?.childCount ?: 0
    for (childIndex in 0 until childCount step 2) {
      val passwordKeyTextView = layout?.getChildAt(childIndex) as TextView
      if (passwordKeyTextView.isSelected) {
        onLetterClick(passwordKeyTextView, passwordKeyTextView.text.first(), false)
      }
    }
  }

  /**
   * Already entered letters are ignored, so repeated taps never cost a balloon.
   */
  internal fun onLetterClick(letterView: TextView, letter: Char, expandable: Boolean) {
    if (!userInputChars.contains(letter)) {
      userInputChars.add(letter)

      // The redraw runs before the miss check, so a letter that completes the word ends the game
      // here.
      bindPassword(userInputChars, content.word)

      //check validation
      interactiveSlideHelper.invokeUserFirstAction()
      if (!isUserInputLetterInWord(letter, content.word)) {
        onWrongAnswer()
      }

      // Expandable keys stay enabled so their popup can still be opened for the remaining
      // variants.
      if (!expandable) {
        //disable button
        letterView.isEnabled = false
      }
    }
  }

  private fun playCorrectSound() {
    audioPlayer
      .setAudioUri(getRawResourceUri(context, R.raw.consumer_kit_success))
      .play()
  }

  /**
   * Pops the last balloon with a sound; removing the final one reveals the word, drops the star
   * and reports the answer.
   */
  private fun onWrongAnswer() {
    audioPlayer
      .setAudioUri(getRawResourceUri(context, R.raw.consumer_kit_pop_balloon))
      .play()

    balloonList.lastOrNull()?.let { balloonView ->
      removeBalloonAnimation(balloonView)
    }

    // The guard keeps removeAt from running on an empty list; with zero tries, the first miss ends
    // the game at once.
    if (balloonList.isNotEmpty()) {
      balloonList.removeAt(balloonList.lastIndex)
    }

    if (balloonList.size == 0) {
      bindPasswordEnd(userInputChars, content.word)

      removeStarAnimation(starImageView)

      onAnswerCheckedListener?.answerChecked()
    }
  }

  /**
   * Blocks the keyboard and, if a next listener is set, schedules the move to the next slide.
   */
  private fun gameOver() {
    // Clickable and focusable, so it consumes touches meant for the keys.
    val noKeyboardButtonsView = View(context).apply {
      id = View.generateViewId()
      isClickable = true
      isFocusable = true
    }
    parentLayout.addView(noKeyboardButtonsView)

    val constraintSet = ConstraintSet()
    constraintSet.clone(parentLayout)
    // Zero means match constraints in ConstraintLayout, so with the four connections below this
    // view covers exactly the keyboard's bounds, and being added last it sits on top.
    constraintSet.constrainWidth(noKeyboardButtonsView.id, 0)
    constraintSet.constrainHeight(noKeyboardButtonsView.id, 0)

    constraintSet.connect(
      noKeyboardButtonsView.id, ConstraintSet.START, keyboardLayout.id, ConstraintSet.START
    )
    constraintSet.connect(
      noKeyboardButtonsView.id, ConstraintSet.END, keyboardLayout.id, ConstraintSet.END
    )
    constraintSet.connect(
      noKeyboardButtonsView.id, ConstraintSet.TOP, keyboardLayout.id, ConstraintSet.TOP
    )
    constraintSet.connect(
      noKeyboardButtonsView.id, ConstraintSet.BOTTOM, keyboardLayout.id, ConstraintSet.BOTTOM
    )

    constraintSet.applyTo(parentLayout)

    //go to next slide
    onNextListener?.let {

      val timestamp = SystemClock.uptimeMillis()
      // The delay is measured from uptime, and the listener is checked again when the post runs
      // because onDestroy may have cleared it.
      handler.postAtTime({
        onNextListener?.onNextSlide()
      }, timestamp + getIntegerLong(context, R.integer.consumer_kit_game_next_slide_normal))

    }
  }

  /**
   * Balloon fades out while rising one and a half of its heights and doubling in size.
   */
  private fun removeBalloonAnimation(balloonView: View) {
    mapOfViewsAnimating.put(balloonView.id, balloonView)
    balloonView.animate()
      .apply {
        this.alpha(0f)
        this.translationYBy(balloonView.height * -1.5f)
        this.rotation(0f)
        scaleX(2f)
        scaleY(2f)
      }.setDuration(
        getIntegerLong(
          context,
          R.integer.consumer_kit_game_balloon_duration
        )
      )
      .setListener(object : AnimatorListenerAdapter() {})
      .start()
  }

  /**
   * Star fades out while dropping three and a half of its heights.
   */
  private fun removeStarAnimation(startView: View) {
    mapOfViewsAnimating.put(startView.id, startView)
    startView.animate()
      .apply {
        this.alpha(0f)
        this.translationYBy(startView.height * 3.5f)
      }.setDuration(
        getIntegerLong(
          context,
          R.integer.consumer_kit_game_balloon_duration
        )
      )
      .setListener(object : AnimatorListenerAdapter() {})
      .start()
  }

  /**
   * Fits a full row into the width and all rows into the height, capped at a maximum size; the
   * minimum is applied last, so it wins even if keys then overflow. With width 1000, 10 keys and
   * margin 8, the width fit is 92, which a smaller maximum such as 80 replaces.
   */
  internal fun calculateKeyLetterSize(view: View, keyboard: Keyboard): Int {
    val keyDimensionSize = max(
      min(
        min(
          (view.width - keyboard.maxLettersHorizontal * letterMargin) / keyboard.maxLettersHorizontal,
          resources.getDimensionPixelSize(R.dimen.consumer_kit_draggable_max_size)
        ),
        (view.height - keyboard.nrOfRows * letterMargin) / keyboard.nrOfRows
      ),
      resources.getDimensionPixelSize(R.dimen.consumer_kit_keyboard_button_min_size)
    )

    return keyDimensionSize
  }

  /**
   * Allows at most one popup open at a time; calling it with no argument just hides and deselects
   * the current one.
   */
  internal fun expandLetterView(expandableLetterView: LinearLayout? = null) {
    //unselect previous
    expandedLetterView?.let { prevLayout ->
      val childCount = prevLayout.childCount
      for (childIndex in 0 until childCount step 2) {
        val passwordKeyTextView = prevLayout.getChildAt(childIndex) as TextView
        passwordKeyTextView.isSelected = false
      }
      prevLayout.visibility = View.GONE
      expandedLetterView = null
    }

    //show new or hide
    if (expandableLetterView != null) {
      expandableLetterView.visibility = View.VISIBLE
      expandedLetterView = expandableLetterView
    }
  }

  /**
   * The popup currently shown, or null when none is open.
   */
  internal var expandedLetterView: LinearLayout? = null

  /**
   * True from a long press until the finger lifts or the gesture is cancelled; only then do touch
   * moves drive popup selection.
   */
  internal var expandedLetterLongPressed = false

  internal fun calculateExpandedKeyLetterSize(letterSize: Int): Int {
    return (letterSize * expandedKeySizeRatio).toInt()
  }
}
