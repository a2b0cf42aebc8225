/*
 * Groups the round count and the opening time of a windows game; the companion constants are the
 * only values the validation lets through.
 */
package de.dortevo.university.consumerkit.slide.game.windows

data class WindowsProperties(
    val numberOfRounds: Int,
    val openingTime: Int
) {
    /**
     * The values that WindowsGameContentValidation accepts.
     */
    companion object {
        const val ROUND_5 = 5
        const val ROUND_10 = 10
        const val ROUND_15 = 15
        const val ROUND_20 = 20
        const val TIME_OPEN_5 = 5
        const val TIME_OPEN_8 = 8
        const val TIME_OPEN_10 = 10
    }
}
