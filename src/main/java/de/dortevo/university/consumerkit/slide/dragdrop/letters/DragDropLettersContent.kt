/*
 * Immutable data for a letters drag-and-drop slide. It holds the common slide and audio fields
 * from the three implemented interfaces. It adds the correct combination of strings, additional
 * terms, display properties and an optional image.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.letters

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

data class DragDropLettersContent(override val slideId: Long,
                                  override val requiresAnswer: Boolean,
                                  override val order: Int,
                                  override val audioGroups: List<AudioGroup>,
                                  override val feedbackAudioGroups: List<AudioGroup>,
                                  val correctCombination: List<String>,
                                  val additionalTerms: List<String>,
                                  val properties: DragDropLetterProperties,
                                  val image: SimpleImage?) : BaseContent, ConsumerAudioContent, ConsumerFeedbackAudioContent
