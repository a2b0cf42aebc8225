/*
 * Holds a game's difficulty and move time; companion constants give the accepted difficulties and
 * the inclusive millisecond time range.
 */
package de.dortevo.university.consumerkit.slide.game.fallingobjects

data class FallingObjectsProperties(
    val gameDifficulty: Int,
    val moveTimeMilliseconds: Int
) {
    companion object {
        const val DIFFICULTY_3 = 3
        const val DIFFICULTY_5 = 5
        const val DIFFICULTY_7 = 7
        const val TIME_MAX = 10000
        const val Time_MIN = 5000
    }
}
