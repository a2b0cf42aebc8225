package com.dortevo.university.statistic.core.monthly.race.simulated.formulas

/**
 * min must be below max.
 */
data class Range(
    val min: Double,
    val max: Double,
)
