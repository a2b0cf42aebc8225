package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AKTextInputErrorItem() {
    // Same value as AKTextInputTypedItem plus error, so only the error state differs.
    AKTextInput(
        label = "username",
        text = "something typed",
        onTextChange = {},
        hint = "enter text",
        error = "invalid input"
    )
}
