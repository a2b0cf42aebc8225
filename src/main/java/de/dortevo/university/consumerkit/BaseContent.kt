package de.dortevo.university.consumerkit

/**
 * Common part of every slide content: its id, whether it needs an answer and its place in the
 * slideshow.
 */
interface BaseContent {
    val slideId: Long
    val requiresAnswer: Boolean
    val order: Int
}
