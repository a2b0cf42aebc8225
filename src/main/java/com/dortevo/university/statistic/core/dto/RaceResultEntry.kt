/*
 * One racer's name and score, as listed in a RaceResult.
 */
package com.dortevo.university.statistic.core.dto

data class RaceResultEntry(
    val name: String,
    val score: Int,
)
