/*
 * Pairs a view holder string with a slide data string.
 */
package de.dortevo.university.consumerkit.slide.common

data class SlideDebugData(
    val viewHolder: String,
    val slideData: String
){
}
