/*
 * IllegalStateException with the given reason as message, marking general consumer errors.
 */
package de.dortevo.university.consumerkit.log.exceptions

class DefaultConsumerException(reason: String) : IllegalStateException(reason)
