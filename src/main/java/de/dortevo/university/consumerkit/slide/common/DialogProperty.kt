/*
 * Holds a layout name; the companion constants provide the two layout values named here.
 */
package de.dortevo.university.consumerkit.slide.common

data class DialogProperty(val layout: String) {
    companion object {
        const val SINGLE_IMAGE = "SINGLE_IMAGE"
        const val TWO_IMAGES = "TWO_IMAGES"
    }
}
