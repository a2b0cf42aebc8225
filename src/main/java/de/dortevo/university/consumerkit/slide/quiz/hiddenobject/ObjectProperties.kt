/*
 * Describes the hidden object's hit-test shape and its bounds in thousandths of the image's width
 * and height.
 */
package de.dortevo.university.consumerkit.slide.quiz.hiddenobject

data class ObjectProperties(
    val type: String,
    val x: Int,
    val y: Int,
    val height: Int,
    val width: Int
) {

    companion object {
        const val ELLIPSE = "ellipse"
        const val RECTANGLE = "rectangle"
        const val MAX_VALUE = 1000f
        const val MAX_VALUE_INT = 1000
    }
}
