/*
 * Flags hidden-object content whose object shape or geometry falls outside what is supported.
 */
package de.dortevo.university.consumerkit.slide.quiz.hiddenobject

import de.dortevo.university.consumerkit.validation.ContentValidation

class HiddenObjectContentValidation(private val content: HiddenObjectContent) : ContentValidation {

    /**
     * Broken if the type is neither "ellipse" nor "rectangle", or if height, width, x or y lies
     * outside 0..MAX_VALUE_INT inclusive. For example, x = -1 fails and x = 0 passes.
     */
    override fun isValidationBroken(): Boolean =
            (content.objectProperties.type != "ellipse" && content.objectProperties.type != "rectangle") ||
                    content.objectProperties.height !in 0..ObjectProperties.MAX_VALUE_INT ||
                    content.objectProperties.width !in 0..ObjectProperties.MAX_VALUE_INT ||
                    content.objectProperties.x !in 0..ObjectProperties.MAX_VALUE_INT ||
                    content.objectProperties.y !in 0..ObjectProperties.MAX_VALUE_INT
}
