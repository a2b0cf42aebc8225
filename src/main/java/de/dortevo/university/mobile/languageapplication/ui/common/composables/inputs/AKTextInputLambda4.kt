package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AKTextInputLambda4() {
    // Same value as AKTextInputLambda3 plus errorHint, so only the error state differs.
    AKTextInput(
        label = "username",
        text = "something typed",
        onTextChange = {},
        hint = "enter text",
        error = "invalid input"
    )
}
