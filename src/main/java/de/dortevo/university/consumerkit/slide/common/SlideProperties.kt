/*
 * Wraps a slide layout name; the companion constants list the layout strings the code names.
 */
package de.dortevo.university.consumerkit.slide.common

/**
 * The layout is a plain String, so nothing ties it to these constants.
 */
data class SlideProperties(val layout: String) {
    companion object {
        const val NO_IMAGE = "NO_IMAGE"
        const val WITH_IMAGE = "WITH_IMAGE"
        const val WITH_IMAGE_WIDE = "WITH_IMAGE_WIDE"
        const val WITH_IMAGE_NARROW = "WITH_IMAGE_NARROW"
        const val WITH_TEXT = "WITH_TEXT"
        const val TWO_COLUMNS = "TWO_COLUMNS"
        const val FULLSCREEN = "FULLSCREEN"
        const val WITH_VIDEO = "WITH_VIDEO"
        const val TEXT_TO_RIGHT = "TEXT_TO_RIGHT"
        const val TEXT_BELOW = "TEXT_BELOW"
        const val WIDE = "WIDE"
        const val NARROW = "NARROW"

    }
}
