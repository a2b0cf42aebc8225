/*
 * IllegalStateException with the given reason as message, marking video errors.
 */
package de.dortevo.university.consumerkit.log.exceptions

class VideoException(reason: String) : IllegalStateException(reason)
