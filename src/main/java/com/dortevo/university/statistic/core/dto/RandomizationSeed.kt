package com.dortevo.university.statistic.core.dto

/**
 * The same year, month and variant always give the same seed, so a race can be recomputed offline.
 */
data class RandomizationSeed(
    val year: Int,
    val month: Int,
    val variant: Int,
) {
    val value: Long
        get() = year * 10_000L + month * 100L + variant
}
