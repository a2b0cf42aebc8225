/*
 * Lets dialog code here name the common DialogProperty directly.
 */
package de.dortevo.university.consumerkit.slide.common.dialog

typealias DialogProperty = de.dortevo.university.consumerkit.slide.common.DialogProperty
