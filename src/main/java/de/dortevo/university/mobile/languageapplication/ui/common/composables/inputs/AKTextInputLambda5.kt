package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AKTextInputLambda5() {
    // A plain (non-password) input, as AKTextInputLambda1; passwords use AKPasswordInput.
    AKTextInput(
        label = "username",
        text = "",
        onTextChange = {},
        hint = "enter text"
    )
}
