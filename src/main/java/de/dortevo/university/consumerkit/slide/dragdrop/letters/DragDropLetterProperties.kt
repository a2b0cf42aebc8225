/*
 * Settings for a letters drag-and-drop slide, plus four string constants; nothing here ties
 * imageLayout or textTransform to those constants.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.letters

data class DragDropLetterProperties(val fixedIndexes: List<Int>, val imageLayout: String, val hasKeyboard: Boolean, val textTransform: String) {
    companion object {
        const val NO_IMAGE = "NO_IMAGE"
        const val WITH_IMAGE = "WITH_IMAGE"
        const val WITH_SHIFT = "freeform"
        const val NO_SHIFT = "lowercase"
    }
}
