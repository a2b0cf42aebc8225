/*
 * Holds the inputs every simulated score shares: scores, day position, period length and seed.
 */
package com.dortevo.university.statistic.core.monthly.race.simulated.formulas

data class CoreParams(
    val totalCurrentUserScore: Int,
    val previousPeriodUserScore: Int,
    val currentDayInPeriod: Int,
    val lengthOfPeriod: Int,
    val randomizationSeed : Long,
)
