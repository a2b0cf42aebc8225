/*
 * IllegalStateException with the given reason as message, marking navigation errors.
 */
package de.dortevo.university.consumerkit.log.exceptions

class NavigationException(reason: String) : IllegalStateException(reason)
