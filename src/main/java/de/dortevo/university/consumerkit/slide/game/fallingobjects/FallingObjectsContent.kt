package de.dortevo.university.consumerkit.slide.game.fallingobjects

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

/**
 * View Data class (content) for a fallingObject slide
 *
 * @property order of slide in the block
 * @property gameProperties Properties of the game
 * @property items  The objects as [FallingObject]s
 * @property backgroundImage of the game
 */
data class FallingObjectsContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val feedbackAudioGroups: List<AudioGroup>,
    val gameProperties: FallingObjectsProperties,
    val items: List<FallingObject>,
    val backgroundImage: SimpleImage? = null
) : BaseContent, ConsumerFeedbackAudioContent
