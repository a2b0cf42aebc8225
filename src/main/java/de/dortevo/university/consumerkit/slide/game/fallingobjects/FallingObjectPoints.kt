/*
 * Scores answers per round and keeps a running total that is never reported below zero. A correct
 * answer earns the round's value from roundPoints, or 5 past its twelve entries, and a wrong one
 * costs 5. Wrong answers in rounds 0 and 1 followed by a correct one in round 4 give -5 - 5 + 10 =
 * 0.
 */
package de.dortevo.university.consumerkit.slide.game.fallingobjects

class FallingObjectPoints {
    companion object {
        val roundPoints: IntArray by lazy { roundPointsInitializer() }

        /**
         * Later rounds hold more falling objects, so they are worth more.
         */
        private fun roundPointsInitializer(): IntArray =
            intArrayOf(5, 5, 5, 5, 10, 10, 10, 10, 15, 15, 15, 15)
    }

    val pointsSize: Int
    private var userPoints = 0

    init {
        pointsSize = roundPoints.size
    }

    fun onAnswer(isCorrect: Boolean, roundIndex: Int): Int {
        val pointForAnsweringThisRound = if (isCorrect) correctPointForRound(roundIndex) else -5
        userPoints += pointForAnsweringThisRound
        return pointForAnsweringThisRound
    }

    private fun correctPointForRound(roundIndex: Int): Int {
        return if (roundIndex > roundPoints.lastIndex) {
            5
        } else {
            roundPoints[roundIndex]
        }
    }

    val totalPointsString: String get() = totalPoints.toString()

    val totalPoints: Int get() = if (userPoints > 0) userPoints else 0
}
