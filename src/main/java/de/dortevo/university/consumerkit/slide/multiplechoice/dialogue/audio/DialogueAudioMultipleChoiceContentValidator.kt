/*
 * Flags an audio dialogue slide as broken on a bad term count, no sentences or no audio groups.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialogue.audio

import de.dortevo.university.consumerkit.validation.ContentValidation

internal class DialogueAudioMultipleChoiceContentValidator(
    private val content: DialogueAudioMultipleChoiceContent
) : ContentValidation {

    override fun isValidationBroken(): Boolean = with(content) {
        // True means broken, so 1 to 3 extra terms pass, while 0 or 4 fail.
        1 > additionalTerms.size
                || 3 < additionalTerms.size
                || dialogueSentences.isEmpty()
                || audioGroups.isEmpty()
    }
}
