/*
 * Reacts to exchange events from the HTTP server on the UI thread and keeps isTransferInProgress
 * and the loading views in step with a client's transfer. A connect marks the transfer as running
 * and shows which groups are being shared. A cancel or completion clears the flag, hides the
 * spinner and posts a warning or success message through the view model's top message streams.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.view.View
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.Event
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers.ExchangeClientCanceled
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers.ExchangeClientComplete
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers.ExchangeClientConnected
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

internal class ExchangeEventUpdate(
    private val value: Any,
    private val activity: TeacherShareBatchesActivity
) : Runnable {
    override fun run() {
        // Throws ClassCastException if the value is not an Event.
        value as Event
        // Events of any other subtype fall through and change nothing.
        when (value) {
            is ExchangeClientConnected -> {
                activity.isTransferInProgress = true
                activity.ui.loading.visibility = View.VISIBLE
                activity.ui.sharingCurrentProgress.visibility = View.VISIBLE
                // The activity builds this label from the summaries sent with the connect event.
                val names = activity.getExchangeGroupsLabel(value.creationBatchSummaries)
                // groupSharingMode picks the plural or singular string, and both take the names as
                // their format argument.
                activity.ui.sharingCurrentProgress.text =
                    activity.getString(
                        if (activity.groupSharingMode)
                            R.string.teacher_share_sharing_groups
                        else
                            R.string.teacher_share_sharing_group,
                        names
                    )
            }

            is ExchangeClientCanceled -> {
                activity.isTransferInProgress = false
                activity.viewModel.messages.top.warning.onNext(
                    ParameterizedMessage(
                        R.string.teacher_share_batches_canceled_detailed
                    )
                )
                activity.ui.loading.visibility = View.GONE
                // INVISIBLE rather than GONE keeps the text's space in the layout.
                activity.ui.sharingCurrentProgress.visibility = View.INVISIBLE
            }

            is ExchangeClientComplete -> {
                activity.isTransferInProgress = false
                // The success message names the client's ip taken from the event.
                activity.viewModel.messages.top.success.onNext(
                    ParameterizedMessage(
                        activity.getString(
                            R.string.teacher_share_sharing_group_completed,
                            value.ip
                        )
                    )
                )
                activity.ui.loading.visibility = View.GONE
                activity.ui.sharingCurrentProgress.visibility = View.INVISIBLE
            }
        }
    }
}
