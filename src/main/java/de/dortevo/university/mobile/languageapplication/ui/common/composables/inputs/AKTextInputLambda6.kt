package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AKTextInputLambda6() {
    // Differs from AKTextInputLambda1 only by isReadOnly, isolating the read-only state.
    AKTextInput(
        label = "username",
        text = "",
        onTextChange = {},
        hint = "enter text",
        readOnly = true
    )
}
