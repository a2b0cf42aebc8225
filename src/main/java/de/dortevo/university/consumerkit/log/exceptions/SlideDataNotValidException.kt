/*
 * IllegalStateException with the given reason as message, marking invalid slide data.
 */
package de.dortevo.university.consumerkit.log.exceptions

class SlideDataNotValidException(reason: String) : IllegalStateException(reason)
