package de.dortevo.university.consumerkit.consumer

/**
 * How the finish slide shows the score; "A" is the default.
 */
data class ScoreType(val type: String = "A")
