/*
 * Describes one audio asset to play, with a pause after it that defaults to zero milliseconds.
 */
package de.dortevo.university.consumerkit.slide.common

data class AudioData(
    val assetId: Long,
    val assetTitle: String,
    val file: String,
    val delayAfterMs: Long = 0
)
