package de.dortevo.university.consumerkit.validation

/**
 * Checks a slide's content before it is shown; a broken slide is replaced by a no-slide view.
 */
interface ContentValidation {

    /**
     * True when the content cannot be shown.
     */
    fun isValidationBroken(): Boolean
}
