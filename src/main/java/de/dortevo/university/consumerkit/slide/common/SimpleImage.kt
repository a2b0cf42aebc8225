/*
 * Holds an image's source, description, id and flip type value.
 */
package de.dortevo.university.consumerkit.slide.common

data class SimpleImage(
    val id: Long = 0L,
    val imageSource: String,
    val imageDescription: String = "",
    val flipType: Int = 0,
)
