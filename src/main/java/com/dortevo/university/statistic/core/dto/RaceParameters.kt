package com.dortevo.university.statistic.core.dto

/**
 * The user's score this period and the last one, the day of the period reached and its length.
 */
data class RaceParameters(
    val currentScore: Int,
    val previousScore: Int,
    val dayOfMonth: Int,
    val lengthOfPeriod: Int,
    val randomizationSeed: RandomizationSeed,
)
