package com.dortevo.university.statistic.core.monthly.race.simulated.formulas

/**
 * activeDaysMin must be below activeDaysMax, and activeDaysMax below the period's length.
 */
data class FormulaParameters(
    val core: CoreParams,
    val percentageRangeOfMaxScore: Range,
    val activeDaysMin: Int,
    val activeDaysMax: Int,
)
