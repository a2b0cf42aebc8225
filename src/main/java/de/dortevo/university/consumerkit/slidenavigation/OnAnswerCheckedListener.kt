/*
 * Lets navigation code name the consumer's OnAnswerCheckedListener from this package.
 */
package de.dortevo.university.consumerkit.slidenavigation

typealias OnAnswerCheckedListener = de.dortevo.university.consumerkit.consumer.OnAnswerCheckedListener
