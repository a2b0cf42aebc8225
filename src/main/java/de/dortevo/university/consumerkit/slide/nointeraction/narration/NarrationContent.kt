package de.dortevo.university.consumerkit.slide.nointeraction.narration

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent

/**
 * Class (data) that hold information about narration slide
 *
 * @property audioGroups list containing main audio and secondary information
 * @property text shown to the user
 * @property properties extended slide properties, for slide layout type
 * @property secondaryText shown when the slide uses the two-column layout
 * @property backgroundImage which is used for some of the slides. Is a simple image instance
 * @property backgroundColor hexadecimal representation of background color or image overlay
 * @property requiresAnswer if the slide needs a user input to complete
 * @property textColor hexadecimal representation of text or header based slides.
 */
data class NarrationContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    val text: String,
    val properties: SlideProperties,
    val secondaryText: String?,
    val backgroundImage: SimpleImage?,
    val backgroundColor: String?,
    val textColor: String?
) : BaseContent, ConsumerAudioContent
