package de.dortevo.university.consumerkit.parser

/**
 * assetsPath is the folder the slideshow's assets lie in, ending with a separator.
 */
data class ParseParameters(
    val slideshowId: Long,
    val contentUnitId: Long,
    val assetsPath: String,
)
