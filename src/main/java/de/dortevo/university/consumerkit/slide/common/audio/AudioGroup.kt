package de.dortevo.university.consumerkit.slide.common.audio

/**
 * Bundles audios with repeat and order values, which are not checked here.
 */
data class AudioGroup(val id: Long, val audios: List<AudioData>, val repeat: Int, val order: Int){

}
