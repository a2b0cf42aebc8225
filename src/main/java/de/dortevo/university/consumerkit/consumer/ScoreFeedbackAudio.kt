package de.dortevo.university.consumerkit.consumer

/*
    Data object that encapsulates slide feedback audio files,
    corresponding to a certain score category.
 */
data class ScoreFeedbackAudio(
    val audioFile: String, // name of the audio file
    val score: Int, // lower score border for the given audio file category (0 - 100%)
    val language: String? // language of the audio file if in different one (for bilingual content), may be null
)
