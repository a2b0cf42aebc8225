package de.dortevo.university.consumerkit.slide.game.flashcards

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ViewHolderAudioContent

/**
 * View Data class (content) for a flashcard slide
 *
 * @param audioGroups a list of audios which have to be played when user clicks/interacts with the slide
 * @param text text string which has to be displayed when a user interact/click with the slide
 * @param image an Image that will be displayed when a user interact/click with the slide
 */
data class FlashCardContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    val image: SimpleImage?,
    val text: String?
) : BaseContent, ViewHolderAudioContent {
}
