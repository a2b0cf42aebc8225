/*
 * Flags complete-sentence content as broken by its additional-term count.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.completesentence

import de.dortevo.university.consumerkit.validation.ContentValidation

class CompleteSentenceContentValidator(private val content: CompleteSentenceContent) : ContentValidation {
    override fun isValidationBroken(): Boolean {
        // Broken unless one to three terms exist; zero or four return true.
        return content.additionalTerms.size !in 1..3
    }
}
