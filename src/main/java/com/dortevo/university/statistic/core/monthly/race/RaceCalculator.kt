/*
 * Builds a monthly race from the user's score and the simulated players in PLAYERS. race() turns
 * one RaceParameters into a FormulaParameters for each player. All players share the user's
 * scores, the day and the period length. Each player has its own seed, score range and active-day
 * bounds, and its formula computes its score. The user comes first in the result, and the players
 * follow in PLAYERS order.
 */
package com.dortevo.university.statistic.core.monthly.race

import com.dortevo.university.statistic.core.dto.RaceParameters
import com.dortevo.university.statistic.core.dto.RaceResult
import com.dortevo.university.statistic.core.dto.RaceResultEntry
import com.dortevo.university.statistic.core.monthly.race.simulated.formulas.CoreParams
import com.dortevo.university.statistic.core.monthly.race.simulated.formulas.FormulaParameters
import com.dortevo.university.statistic.core.monthly.race.simulated.formulas.Range
import com.dortevo.university.statistic.core.monthly.race.simulated.formulas.SimulatedPlayerFormula
import com.dortevo.university.statistic.core.monthly.race.simulated.formulas.options.ActivityBasedPlayerFormula
import com.dortevo.university.statistic.core.monthly.race.simulated.formulas.options.AlwaysFirstFormula

/**
 * A monthly race against simulated players, computed offline: the user (named USER_NAME_STUB)
 * and one player per entry of PLAYERS, whose scores follow from the seed, the user's scores and
 * the day of the period.
 */
class RaceCalculator {

    fun race(parameters: RaceParameters): RaceResult {
        // The seed value is computed once. Each player then gets value + index, so Mia uses the
        // value itself, Leo value + 1, Ben value + 5, and no two players of one race share a seed.
        val seed = parameters.randomizationSeed.value
        // index is the position in PLAYERS, so reordering PLAYERS changes which seed each player
        // receives.
        val simulated = PLAYERS.mapIndexed { index, player ->
            val params = FormulaParameters(
                core = CoreParams(
                    totalCurrentUserScore = parameters.currentScore,
                    previousPeriodUserScore = parameters.previousScore,
                    currentDayInPeriod = parameters.dayOfMonth,
                    lengthOfPeriod = parameters.lengthOfPeriod,
                    randomizationSeed = seed + index,
                ),
                percentageRangeOfMaxScore = player.range,
                activeDaysMin = player.activeDaysMin,
                activeDaysMax = player.activeDaysMax,
            )
            // The formula's Int result is used as the score unchanged.
            RaceResultEntry(player.name, player.formula.calculate(params))
        }
        // The user is put first with currentScore, not sorted in, so index 0 is always the user.
        return RaceResult(listOf(RaceResultEntry(USER_NAME_STUB, parameters.currentScore)) + simulated)
    }

    /**
     * Fixed setup of one simulated player, copied into its FormulaParameters on every race.
     */
    private class Player(
        val name: String,
        val formula: SimulatedPlayerFormula,
        val range: Range,
        val activeDaysMin: Int,
        val activeDaysMax: Int,
    )

    companion object {
        /**
         * Name of the user's entry, which lets callers tell the user's row from the simulated
         * ones.
         */
        const val USER_NAME_STUB = "{{{USER_NAME_STUB}}}"

        /**
         * List order fixes each player's seed offset and its place in the result. Ranges and
         * active days fall from first to last, and only Mia uses AlwaysFirstFormula.
         */
        private val PLAYERS = listOf(
            Player("Mia", AlwaysFirstFormula(), Range(0.6, 0.9), 15, 25),
            Player("Leo", ActivityBasedPlayerFormula(), Range(0.5, 0.8), 12, 22),
            Player("Emma", ActivityBasedPlayerFormula(), Range(0.4, 0.7), 10, 20),
            Player("Noah", ActivityBasedPlayerFormula(), Range(0.3, 0.6), 8, 18),
            Player("Lena", ActivityBasedPlayerFormula(), Range(0.2, 0.5), 6, 15),
            Player("Ben", ActivityBasedPlayerFormula(), Range(0.1, 0.4), 4, 12),
        )
    }
}
