package com.dortevo.university.statistic.core.dto

/**
 * The racers in a fixed order (the user first), not sorted by score, so two races with the same
 * seed list the same racers at the same index.
 */
data class RaceResult(
    val race: List<RaceResultEntry>,
)
