package de.dortevo.university.consumerkit.slide.dragdrop.texttoimage

/**
 * shuffle: the images are shown in random order, not in the given one.
 */
data class DragDropTextToImageProperties(val shuffle: Boolean)
