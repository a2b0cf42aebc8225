package de.dortevo.university.mobile.languageapplication.ui.common

import androidx.compose.runtime.MutableState

/**
 * The state of a screen's pending work, held in a Compose state.
 */
sealed class UIState<out T> {
    object Idle : UIState<Nothing>()
    object Loading : UIState<Nothing>()

    companion object {
        fun setLoading(state: MutableState<UIState<*>>, loading: Boolean) {
            state.value = if (loading) Loading else Idle
        }

        fun isLoading(state: UIState<*>): Boolean = state is Loading
    }
}
