/*
 * IllegalStateException with the given reason as message, marking timer errors.
 */
package de.dortevo.university.consumerkit.log.exceptions

class TimerException(reason: String) : IllegalStateException(reason)
