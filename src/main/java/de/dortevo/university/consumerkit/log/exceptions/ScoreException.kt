/*
 * IllegalStateException with the given reason as message, marking score errors.
 */
package de.dortevo.university.consumerkit.log.exceptions

class ScoreException(reason: String) : IllegalStateException(reason)
