/*
 * Reports spell-type content broken when its answer is empty or blank.
 */
package de.dortevo.university.consumerkit.slide.spelltype

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken without an answer to type.
 */
internal class SpellTypeContentValidator(private val content: SpellTypeContent) : ContentValidation {
    /**
     * The sentence and accepted variations are not checked.
     */
    override fun isValidationBroken(): Boolean = content.answer.isBlank()
}
