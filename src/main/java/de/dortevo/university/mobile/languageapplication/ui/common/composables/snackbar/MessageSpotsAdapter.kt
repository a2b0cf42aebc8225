/*
 * Turns the reactive message streams of a ParameterizedMessagesSpots into snackbar requests. The
 * spots object exposes a top and a bottom group of streams, one per message kind. Each
 * subscription wraps every emitted message in a SnackbarMessage whose alignment, duration and type
 * are fixed by the stream it came from, then hands it to the consumer given to begin. All
 * subscriptions go into the caller's CompositeDisposable, so the caller ends them by disposing or
 * clearing it. Nothing is delivered until begin runs, because begin sets the consumer and creates
 * the subscriptions.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables.snackbar

import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessagesSpots
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * The adapter neither creates nor disposes the composite; it only adds subscriptions to it.
 */
class MessageSpotsAdapter(
    private val compositeDisposable: CompositeDisposable,
    private val messageSpots: ParameterizedMessagesSpots
) {

    /**
     * Read only inside the subscriber lambdas, at the moment a message arrives, so every live
     * subscription delivers to whichever consumer was stored last.
     */
    private lateinit var messageConsumer: ProducedMessageConsumer

    /**
     * Each call adds a fresh set of subscriptions without removing earlier ones, so after two
     * calls every message reaches the consumer twice.
     */
    fun begin(consumer: ProducedMessageConsumer) {
        // Assigned before subscribing because a stream that emits synchronously on subscription
        // would otherwise reach a lambda while the field is still unset.
        messageConsumer = consumer
        observeTopMessages()
        observeBottomMessages()
    }

    /**
     * For the top streams, the plain kinds use SHORT, while the Indefinite variants and
     * errorWithAction use PERMANENT, which SnackbarMessage maps to SnackbarDuration.Indefinite.
     */
    private fun observeTopMessages() {
        // If the composite has already been disposed, RxJava disposes the added subscription at
        // once, so no message is delivered.
        compositeDisposable.add(
            messageSpots.top
                .success
                .subscribe {
                    messageConsumer.consumeMessage(
                        SnackbarMessage(
                            userMessage = it,
                            alignment = SnackbarMessage.Alignment.TOP,
                            messageDuration = SnackbarMessage.Duration.SHORT,
                            type = SnackbarMessage.Type.SUCCESS
                        )
                    )
                }
        )

        // Differs from the plain success stream only in its type; alignment and duration are the
        // same.
        compositeDisposable.add(
            messageSpots.top
                .successCelebration
                .subscribe {
                    messageConsumer.consumeMessage(
                        SnackbarMessage(
                            userMessage = it,
                            alignment = SnackbarMessage.Alignment.TOP,
                            messageDuration = SnackbarMessage.Duration.SHORT,
                            type = SnackbarMessage.Type.SUCCESS_CELEBRATION
                        )
                    )
                }
        )

        compositeDisposable.add(
            messageSpots.top
                .error
                .subscribe {
                    messageConsumer.consumeMessage(
                        SnackbarMessage(
                            userMessage = it,
                            alignment = SnackbarMessage.Alignment.TOP,
                            messageDuration = SnackbarMessage.Duration.SHORT,
                            type = SnackbarMessage.Type.ERROR
                        )
                    )
                }
        )

        // Same type as the plain error stream but PERMANENT, so the snackbar stays until dismissed
        // instead of timing out.
        compositeDisposable.add(
            messageSpots.top
                .errorIndefinite
                .subscribe {
                    messageConsumer.consumeMessage(
                        SnackbarMessage(
                            userMessage = it,
                            alignment = SnackbarMessage.Alignment.TOP,
                            messageDuration = SnackbarMessage.Duration.PERMANENT,
                            type = SnackbarMessage.Type.ERROR
                        )
                    )
                }
        )

        // Each emission is a map rather than a single message, and an emission without a "message"
        // entry is dropped without reaching the consumer.
        compositeDisposable.add(
            messageSpots.top
                .errorWithAction
                .subscribe {

                    // the map carries the message under "message" and the action label under "label"
                    val message = it["message"] ?: return@subscribe

                    // A missing label becomes an empty string rather than null, so actionLabel is
                    // non-null for every message from this stream.
                    val label = it["label"]
                        ?.message
                        ?: ""

                    // Only the label text is passed on; onAction and onDismiss stay null, so no
                    // callback is attached here and withDismissAction is false.
                    messageConsumer.consumeMessage(
                        SnackbarMessage(
                            userMessage = message,
                            alignment = SnackbarMessage.Alignment.TOP,
                            messageDuration = SnackbarMessage.Duration.PERMANENT,
                            type = SnackbarMessage.Type.ERROR,
                            actionLabel = label
                        )
                    )
                }
        )

        compositeDisposable.add(
            messageSpots.top
                .warning
                .subscribe {
                    messageConsumer.consumeMessage(
                        SnackbarMessage(
                            userMessage = it,
                            alignment = SnackbarMessage.Alignment.TOP,
                            messageDuration = SnackbarMessage.Duration.SHORT,
                            type = SnackbarMessage.Type.WARNING
                        )
                    )
                }
        )

        // Warning counterpart of errorIndefinite, combining a PERMANENT duration with the WARNING
        // type.
        compositeDisposable.add(
            messageSpots.top
                .warningIndefinite
                .subscribe {
                    messageConsumer.consumeMessage(
                        SnackbarMessage(
                            userMessage = it,
                            alignment = SnackbarMessage.Alignment.TOP,
                            messageDuration = SnackbarMessage.Duration.PERMANENT,
                            type = SnackbarMessage.Type.WARNING
                        )
                    )
                }
        )
    }

    /**
     * Uses the same kind-to-type and kind-to-duration mapping as the top group and changes only
     * the alignment to BOTTOM, covering success, successCelebration, error, errorWithAction and
     * warning.
     */
    private fun observeBottomMessages() {
        compositeDisposable.add(
            messageSpots.bottom
                .success
                .subscribe {
                    messageConsumer.consumeMessage(
                        SnackbarMessage(
                            userMessage = it,
                            alignment = SnackbarMessage.Alignment.BOTTOM,
                            messageDuration = SnackbarMessage.Duration.SHORT,
                            type = SnackbarMessage.Type.SUCCESS
                        )
                    )
                }
        )

        compositeDisposable.add(
            messageSpots.bottom
                .successCelebration
                .subscribe {
                    messageConsumer.consumeMessage(
                        SnackbarMessage(
                            userMessage = it,
                            alignment = SnackbarMessage.Alignment.BOTTOM,
                            messageDuration = SnackbarMessage.Duration.SHORT,
                            type = SnackbarMessage.Type.SUCCESS_CELEBRATION
                        )
                    )
                }
        )

        compositeDisposable.add(
            messageSpots.bottom
                .error
                .subscribe {
                    messageConsumer.consumeMessage(
                        SnackbarMessage(
                            userMessage = it,
                            alignment = SnackbarMessage.Alignment.BOTTOM,
                            messageDuration = SnackbarMessage.Duration.SHORT,
                            type = SnackbarMessage.Type.ERROR
                        )
                    )
                }
        )

        // Handles the map exactly like the top errorWithAction stream: an emission without
        // "message" is skipped, and the rest stay until dismissed.
        compositeDisposable.add(
            messageSpots.bottom
                .errorWithAction
                .subscribe {

                    // the map carries the message under "message" and the action label under "label"
                    val message = it["message"] ?: return@subscribe

                    val label = it["label"]
                        ?.message
                        ?: ""

                    messageConsumer.consumeMessage(
                        SnackbarMessage(
                            userMessage = message,
                            alignment = SnackbarMessage.Alignment.BOTTOM,
                            messageDuration = SnackbarMessage.Duration.PERMANENT,
                            type = SnackbarMessage.Type.ERROR,
                            actionLabel = label
                        )
                    )
                }
        )

        compositeDisposable.add(
            messageSpots.bottom
                .warning
                .subscribe {
                    messageConsumer.consumeMessage(
                        SnackbarMessage(
                            userMessage = it,
                            alignment = SnackbarMessage.Alignment.BOTTOM,
                            messageDuration = SnackbarMessage.Duration.SHORT,
                            type = SnackbarMessage.Type.WARNING
                        )
                    )
                }
        )
    }

}
