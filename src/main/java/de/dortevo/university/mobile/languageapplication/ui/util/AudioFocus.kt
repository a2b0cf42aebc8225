package de.dortevo.university.mobile.languageapplication.ui.util

/**
 * Holds the audio focus for media playback while a lesson plays, so other apps pause or duck:
 * the player library's AudioFocus, built from an AudioManager.
 */
typealias AudioFocus = de.dortevo.university.consumerkit.util.media.AudioFocus
