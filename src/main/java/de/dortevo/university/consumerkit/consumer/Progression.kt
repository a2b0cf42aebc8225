/*
 * Wraps a scenario's progression type as a plain string; the companion constants hold the known
 * values.
 */
package de.dortevo.university.consumerkit.consumer

/*
    This data object contains the scenario progression type
 */

data class Progression(
    val type: String
) {

    /**
     * Nothing checks that type matches one of these constants.
     */
    companion object {
        const val FLASH_CARD = "FLASHCARD"
        const val GAME = "GAME"
        const val INTERACTION = "INTERACTION"
        const val PRESENTATION = "PRESENTATION"
        const val QUIZ = "QUIZ"
        const val SUBJECT_TEST = "SUBJECT_TEST"
    }

}
