/*
 * Receives each SnackbarMessage built by MessageSpotsAdapter, in emission order.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables.snackbar

interface ProducedMessageConsumer {

    fun consumeMessage(message: SnackbarMessage)
}
