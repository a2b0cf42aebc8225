/*
 * IllegalStateException with the given reason as message, marking view errors.
 */
package de.dortevo.university.consumerkit.log.exceptions

class ViewException(reason: String) : IllegalStateException(reason)
