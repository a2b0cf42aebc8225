/*
 * Holds the ringer mode with the system and notification volume levels.
 */
package de.dortevo.university.mobile.languageapplication.ui.common

data class AudioVolumeInfo(val ringerMode: Int, val systemVolume: Int, val notificationVolume: Int)
