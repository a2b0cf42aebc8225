/*
 * IllegalStateException with the given reason as message, marking drag-and-drop errors.
 */
package de.dortevo.university.consumerkit.log.exceptions

class DragDropException(reason: String) : IllegalStateException(reason)
