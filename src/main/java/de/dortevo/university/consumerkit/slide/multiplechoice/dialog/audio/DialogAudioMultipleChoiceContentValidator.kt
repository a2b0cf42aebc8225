package de.dortevo.university.consumerkit.slide.multiplechoice.dialog.audio

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken without 1 to 3 additional terms, without sentences or without audio.
 */
internal class DialogAudioMultipleChoiceContentValidator(private val content: DialogAudioMultipleChoiceContent) : ContentValidation {
    override fun isValidationBroken(): Boolean = with(content) {
        additionalTerms.size !in 1..3 || dialogSentences.isEmpty() || audioGroups.isEmpty()
    }
}
