/*
 * Unpacks a pair of UI state and message, applies both through setUiState, then records the state
 * as previousState.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import kotlin.Pair

class UiStateRunnable(
    private val it: Any,
    private val scanActivity: QrCodeScanActivity
) :
    Runnable {
    override fun run() {
        scanActivity.apply {
            // Only the Pair type is checked at runtime because of erasure, so wrong element types
            // fail later when first or second is used.
            @Suppress("UNCHECKED_CAST")
            val pair = it as Pair<QrCodeScanViewModel.UiStates, ParameterizedMessage>
            // Runs before the assignment below, so during this call previousState still holds the
            // state that was shown before this one.
            setUiState(pair.first, pair.second)
            previousState = pair.first
        }
    }
}
