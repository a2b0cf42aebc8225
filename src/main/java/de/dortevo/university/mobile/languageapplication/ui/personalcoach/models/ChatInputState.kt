package de.dortevo.university.mobile.languageapplication.ui.personalcoach.models

data class ChatInputState(
    val input: String,
    val sendEnabled: Boolean = false,
    val textInputEnabled: Boolean = true,
    val currentLength: Int = 0,
    val maxInputLength: Int = 240,
    val passedMaxLimit: Boolean = false,
    val limitCounterVisible: Boolean = false,
) {
    companion object {

        /**
         * Trims newlines from [text], cuts it to [maxInputLength] and shows the limit counter
         * once the input is within 30 characters of the limit.
         */
        fun ChatInputState.onTextChanged(text: String): ChatInputState {
            // Only leading and trailing newlines are removed; spaces and inner newlines stay.
            var input = text.trim { it == '\n' }
            input = if (text.length >= maxInputLength - 1) {
                input.take(maxInputLength)
            } else input

            // passedMaxLimit is measured before cutting, so it can be true while input holds
            // exactly maxInputLength characters; with 240, the counter shows from 211 characters.
            return copy(
                input = input,
                sendEnabled = input.isNotEmpty(),
                currentLength = input.length,
                passedMaxLimit = text.trim { it == '\n' }.length > maxInputLength,
                limitCounterVisible = input.length > maxInputLength - 30,
            )
        }
    }
}
