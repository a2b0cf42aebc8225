package de.dortevo.university.consumerkit.slide.common.audio

/**
 * Lets the audio package use AudioData from the common package under its own name.
 */
typealias AudioData = de.dortevo.university.consumerkit.slide.common.AudioData
