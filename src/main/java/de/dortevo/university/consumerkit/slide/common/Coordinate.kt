package de.dortevo.university.consumerkit.slide.common

/**
 * A cell of a grid: x is the column, y the row.
 */
data class Coordinate(val x: Int, val y: Int)
