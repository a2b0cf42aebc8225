/*
 * IllegalStateException with the given reason as message, marking audio errors.
 */
package de.dortevo.university.consumerkit.log.exceptions

class AudioException(reason: String) : IllegalStateException(reason)
