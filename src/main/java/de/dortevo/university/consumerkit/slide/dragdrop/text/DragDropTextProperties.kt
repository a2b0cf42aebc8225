package de.dortevo.university.consumerkit.slide.dragdrop.text

/**
 * shuffle: the sentences are shown in random order, not in the given one.
 */
data class DragDropTextProperties(val shuffle: Boolean)
