package de.dortevo.university.consumerkit.slide.common

/**
 * A point on screen, in pixels.
 */
data class CoordinateF(val x: Float, val y: Float)
