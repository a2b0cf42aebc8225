/*
 * Validation for group dialog content; isValidationBroken returns false whatever the content
 * holds.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.groupdialog

import de.dortevo.university.consumerkit.validation.ContentValidation

class GroupDialogContentValidator(private val content: GroupDialogContent) : ContentValidation {
    override fun isValidationBroken() = false
}
