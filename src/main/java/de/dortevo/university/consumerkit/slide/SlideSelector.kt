/*
 * Maps each kind of slide content to the view holder that renders it, with all holders drawn into
 * the one ConstraintLayout given to the selector. A caller passes a BaseContent to
 * selectViewHolder, which tests its runtime type against a fixed list and builds a fresh holder
 * from the layout and the content. Content that matches no listed type gets a NoSlideViewHolder
 * instead. Callers can also ask for that fallback directly, with an optional message. The selector
 * keeps no state besides the layout, so calls can come in any order and repeated calls build new
 * holders each time.
 */
package de.dortevo.university.consumerkit.slide

import androidx.constraintlayout.widget.ConstraintLayout

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.slide.dragdrop.crossword.DragDropCrosswordContent
import de.dortevo.university.consumerkit.slide.dragdrop.crossword.DragDropCrosswordViewHolder
import de.dortevo.university.consumerkit.slide.dragdrop.dialog.DragDropDialogContent
import de.dortevo.university.consumerkit.slide.dragdrop.dialog.DragDropDialogViewHolder
import de.dortevo.university.consumerkit.slide.dragdrop.letters.DragDropLettersContent
import de.dortevo.university.consumerkit.slide.dragdrop.letters.DragDropLettersViewHolder
import de.dortevo.university.consumerkit.slide.dragdrop.matchpairs.DragDropMatchPairsContent
import de.dortevo.university.consumerkit.slide.dragdrop.matchpairs.DragDropMatchPairsViewHolder
import de.dortevo.university.consumerkit.slide.dragdrop.matchshapes.DragDropMatchShapesContent
import de.dortevo.university.consumerkit.slide.dragdrop.matchshapes.DragDropMatchShapesViewHolder
import de.dortevo.university.consumerkit.slide.dragdrop.missingwords.DragDropMissingWordsContent
import de.dortevo.university.consumerkit.slide.dragdrop.missingwords.DragDropMissingWordsViewHolder
import de.dortevo.university.consumerkit.slide.dragdrop.puzzle.DragDropPuzzleContent
import de.dortevo.university.consumerkit.slide.dragdrop.puzzle.DragDropPuzzleViewHolder
import de.dortevo.university.consumerkit.slide.dragdrop.sentencebuilder.SentenceBuilderContent
import de.dortevo.university.consumerkit.slide.dragdrop.sentencebuilder.SentenceBuilderViewHolder
import de.dortevo.university.consumerkit.slide.dragdrop.sequence.DragDropSequenceContent
import de.dortevo.university.consumerkit.slide.dragdrop.sequence.DragDropSequenceViewHolder
import de.dortevo.university.consumerkit.slide.dragdrop.sequenceranking.DragDropSequenceRankingContent
import de.dortevo.university.consumerkit.slide.dragdrop.sequenceranking.DragDropSequenceRankingViewHolder
import de.dortevo.university.consumerkit.slide.dragdrop.sortwords.DragDropSortWordsContent
import de.dortevo.university.consumerkit.slide.dragdrop.sortwords.DragDropSortWordsViewHolder
import de.dortevo.university.consumerkit.slide.dragdrop.text.DragDropTextContent
import de.dortevo.university.consumerkit.slide.dragdrop.text.DragDropTextViewHolder
import de.dortevo.university.consumerkit.slide.dragdrop.texttoimage.DragDropTextToImageContent
import de.dortevo.university.consumerkit.slide.dragdrop.texttoimage.DragDropTextToImageViewHolder
import de.dortevo.university.consumerkit.slide.dragdrop.word.DragDropWordsContent
import de.dortevo.university.consumerkit.slide.dragdrop.word.DragDropWordsViewHolder
import de.dortevo.university.consumerkit.slide.game.bingo.BingoGameContent
import de.dortevo.university.consumerkit.slide.game.bingo.BingoGameViewHolder
import de.dortevo.university.consumerkit.slide.game.fallingobjects.FallingObjectsContent
import de.dortevo.university.consumerkit.slide.game.fallingobjects.FallingObjectsViewHolder
import de.dortevo.university.consumerkit.slide.game.flashcards.FlashCardContent
import de.dortevo.university.consumerkit.slide.game.flashcards.FlashCardViewHolder
import de.dortevo.university.consumerkit.slide.game.memory.MemoryGameContent
import de.dortevo.university.consumerkit.slide.game.memory.MemoryGameViewHolder
import de.dortevo.university.consumerkit.slide.game.password.PasswordGameContent
import de.dortevo.university.consumerkit.slide.game.password.PasswordGameViewHolder
import de.dortevo.university.consumerkit.slide.game.windows.WindowsGameContent
import de.dortevo.university.consumerkit.slide.game.windows.WindowsGameViewHolder
import de.dortevo.university.consumerkit.slide.multiplechoice.completesentence.CompleteSentenceContent
import de.dortevo.university.consumerkit.slide.multiplechoice.completesentence.CompleteSentenceViewHolder
import de.dortevo.university.consumerkit.slide.multiplechoice.dialog.audio.DialogAudioMultipleChoiceContent
import de.dortevo.university.consumerkit.slide.multiplechoice.dialog.audio.DialogAudioMultipleChoiceViewHolder
import de.dortevo.university.consumerkit.slide.multiplechoice.dialog.image.DialogImageMultipleChoiceContent
import de.dortevo.university.consumerkit.slide.multiplechoice.dialog.image.DialogImageMultipleChoiceViewHolder
import de.dortevo.university.consumerkit.slide.multiplechoice.dialog.simple.DialogMultipleChoiceContent
import de.dortevo.university.consumerkit.slide.multiplechoice.dialog.simple.DialogMultipleChoiceViewHolder
import de.dortevo.university.consumerkit.slide.multiplechoice.images.MultipleChoiceImagesContent
import de.dortevo.university.consumerkit.slide.multiplechoice.images.MultipleChoiceImagesViewHolder
import de.dortevo.university.consumerkit.slide.multiplechoice.imagesentence.ImageSentenceChoiceViewHolder
import de.dortevo.university.consumerkit.slide.multiplechoice.imagesentence.MultipleChoiceImageSentenceContent
import de.dortevo.university.consumerkit.slide.multiplechoice.multipleanswers.MultipleAnswersContent
import de.dortevo.university.consumerkit.slide.multiplechoice.multipleanswers.MultipleAnswersViewHolder
import de.dortevo.university.consumerkit.slide.multiplechoice.text.MultipleChoiceTextContent
import de.dortevo.university.consumerkit.slide.multiplechoice.text.MultipleChoiceTextViewHolder
import de.dortevo.university.consumerkit.slide.nointeraction.dialogonly.DialogOnlyContent
import de.dortevo.university.consumerkit.slide.nointeraction.dialogonly.DialogOnlyViewHolder
import de.dortevo.university.consumerkit.slide.nointeraction.groupdialog.GroupDialogContent
import de.dortevo.university.consumerkit.slide.nointeraction.groupdialog.GroupDialogViewHolder
import de.dortevo.university.consumerkit.slide.nointeraction.imageonly.ImageOnlyContent
import de.dortevo.university.consumerkit.slide.nointeraction.imageonly.ImageOnlyViewHolder
import de.dortevo.university.consumerkit.slide.nointeraction.imagesentence.ImageSentenceContent
import de.dortevo.university.consumerkit.slide.nointeraction.imagesentence.ImageSentenceViewHolder
import de.dortevo.university.consumerkit.slide.nointeraction.letterpresentation.LetterPresentationContent
import de.dortevo.university.consumerkit.slide.nointeraction.letterpresentation.LetterPresentationViewHolder
import de.dortevo.university.consumerkit.slide.nointeraction.narration.NarrationContent
import de.dortevo.university.consumerkit.slide.nointeraction.narration.NarrationViewHolder
import de.dortevo.university.consumerkit.slide.nointeraction.speechbubble.SpeechBubbleContent
import de.dortevo.university.consumerkit.slide.nointeraction.speechbubble.SpeechBubbleViewHolder
import de.dortevo.university.consumerkit.slide.nointeraction.videoonly.VideoOnlyContent
import de.dortevo.university.consumerkit.slide.nointeraction.videoonly.VideoOnlyViewHolder
import de.dortevo.university.consumerkit.slide.nointeraction.videosentence.VideoSentenceContent
import de.dortevo.university.consumerkit.slide.nointeraction.videosentence.VideoSentenceViewHolder
import de.dortevo.university.consumerkit.slide.noslide.NoSlideViewHolder
import de.dortevo.university.consumerkit.slide.quiz.hiddenobject.HiddenObjectContent
import de.dortevo.university.consumerkit.slide.quiz.hiddenobject.HiddenObjectViewHolder
import de.dortevo.university.consumerkit.slide.quiz.pickanswer.PickAnswerContent
import de.dortevo.university.consumerkit.slide.quiz.pickanswer.PickAnswerViewHolder
import de.dortevo.university.consumerkit.slide.spelltype.SpellTypeContent
import de.dortevo.university.consumerkit.slide.spelltype.SpellTypeViewHolder

/**
 * Internal, so it can be used only inside this module. The layout held here is the only shared
 * state: every holder this class builds, the fallback included, receives this same instance. That
 * means holders for different slides all target one container. A caller that keeps an old holder
 * while building a new one should expect both to refer to the same layout.
 */
internal class SlideSelector(private val slideLayout: ConstraintLayout) {

    /**
     * The return type uses out projections so that each specific holder, such as
     * VideoOnlyViewHolder over VideoOnlyContent, can be returned as one common type. Because of
     * the projection, callers can read content from the result but cannot pass a typed content
     * back into it. Nothing is cached, so two calls with the same content object produce two
     * separate holders. A content type with no branch below does not throw; it quietly becomes the
     * no-slide holder. A new slide kind therefore needs its own branch here, or it will render as
     * the fallback.
     */
    fun selectViewHolder(slideContent: BaseContent): BaseViewHolder<out BaseContent, out Any> {
        // Branches are tried from top to bottom and the first is check that matches wins. Inside
        // each branch Kotlin smart-casts slideContent to the tested type, which is how each
        // constructor receives its specific content class. For example, a VideoOnlyContent fails
        // every test above its own line and then yields VideoOnlyViewHolder(slideLayout,
        // slideContent). If one content class ever extends another, the branch listed first would
        // catch both, so order matters when inserting branches. Two similar names differ:
        // MultipleChoiceImageSentenceContent maps to ImageSentenceChoiceViewHolder, and
        // ImageSentenceContent maps to ImageSentenceViewHolder.
        return when (slideContent) {
            is PasswordGameContent -> PasswordGameViewHolder(slideLayout, slideContent)
            is WindowsGameContent -> WindowsGameViewHolder(slideLayout, slideContent)
            is BingoGameContent -> BingoGameViewHolder(slideLayout, slideContent)
            is MemoryGameContent -> MemoryGameViewHolder(slideLayout, slideContent)
            is FallingObjectsContent -> FallingObjectsViewHolder(slideLayout, slideContent)
            is DragDropTextContent -> DragDropTextViewHolder(slideLayout, slideContent)
            is DragDropTextToImageContent -> DragDropTextToImageViewHolder(slideLayout, slideContent)
            is DragDropCrosswordContent -> DragDropCrosswordViewHolder(slideLayout, slideContent)
            is PickAnswerContent -> PickAnswerViewHolder(slideLayout, slideContent)
            is HiddenObjectContent -> HiddenObjectViewHolder(slideLayout, slideContent)
            is DialogOnlyContent -> DialogOnlyViewHolder(slideLayout, slideContent)
            is CompleteSentenceContent -> CompleteSentenceViewHolder(slideLayout, slideContent)
            is ImageSentenceContent -> ImageSentenceViewHolder(slideLayout, slideContent)
            is MultipleAnswersContent -> MultipleAnswersViewHolder(slideLayout, slideContent)
            is DialogMultipleChoiceContent -> DialogMultipleChoiceViewHolder(
                slideLayout,
                slideContent
            )
            is DialogImageMultipleChoiceContent -> DialogImageMultipleChoiceViewHolder(
                slideLayout,
                slideContent
            )
            is DialogAudioMultipleChoiceContent -> DialogAudioMultipleChoiceViewHolder(
                slideLayout,
                slideContent
            )
            is DragDropLettersContent -> DragDropLettersViewHolder(slideLayout, slideContent)
            is ImageOnlyContent -> ImageOnlyViewHolder(slideLayout, slideContent)
            is VideoSentenceContent -> VideoSentenceViewHolder(slideLayout, slideContent)
            is VideoOnlyContent -> VideoOnlyViewHolder(slideLayout, slideContent)
            is MultipleChoiceTextContent -> MultipleChoiceTextViewHolder(slideLayout, slideContent)
            is MultipleChoiceImagesContent -> MultipleChoiceImagesViewHolder(
                slideLayout,
                slideContent
            )
            is DragDropWordsContent -> DragDropWordsViewHolder(slideLayout, slideContent)
            is MultipleChoiceImageSentenceContent -> ImageSentenceChoiceViewHolder(
                slideLayout,
                slideContent
            )
            is DragDropSortWordsContent -> DragDropSortWordsViewHolder(slideLayout, slideContent)
            is DragDropMatchPairsContent -> DragDropMatchPairsViewHolder(slideLayout, slideContent)
            is DragDropMissingWordsContent -> DragDropMissingWordsViewHolder(
                slideLayout,
                slideContent
            )
            is DragDropSequenceContent -> DragDropSequenceViewHolder(slideLayout, slideContent)
            is SpellTypeContent -> SpellTypeViewHolder(slideLayout, slideContent)
            is NarrationContent -> NarrationViewHolder(slideLayout, slideContent)
            is DragDropSequenceRankingContent -> DragDropSequenceRankingViewHolder(
                slideLayout,
                slideContent
            )
            is SpeechBubbleContent -> SpeechBubbleViewHolder(slideLayout, slideContent)
            is GroupDialogContent -> GroupDialogViewHolder(slideLayout, slideContent)
            is SentenceBuilderContent -> SentenceBuilderViewHolder(slideLayout, slideContent)
            is LetterPresentationContent -> LetterPresentationViewHolder(slideLayout, slideContent)
            is DragDropDialogContent -> DragDropDialogViewHolder(slideLayout, slideContent)
            is DragDropPuzzleContent -> DragDropPuzzleViewHolder(slideLayout, slideContent)
            is FlashCardContent -> FlashCardViewHolder(slideLayout, slideContent)
            is DragDropMatchShapesContent -> DragDropMatchShapesViewHolder(
                slideLayout,
                slideContent
            )
            else -> noSlideViewHolder()
        }
    }

    /**
     * Acts as the fallback for selectViewHolder, which calls it with no argument so the message is
     * null. It is also public on the class, so callers can build the placeholder directly and pass
     * a message, for example when they have no content object to select from. Its return type
     * matches selectViewHolder's, so both results can be stored and handled in the same way.
     */
    fun noSlideViewHolder(message: String? = null): BaseViewHolder<out BaseContent, out Any> {
        // Passes the same slideLayout as the typed branches along with the message, null included,
        // without checking it. How a null or empty message is displayed is up to
        // NoSlideViewHolder. Each call builds a new instance, so a fresh placeholder replaces any
        // earlier one only if the caller swaps it in.
        return NoSlideViewHolder(slideLayout, message)
    }
}
