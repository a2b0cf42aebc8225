package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AKTextInputDisabledItem() {
    // Same inputs as AKTextInputEmptyItem except enabled = false, isolating the disabled state.
    AKTextInput(
        label = "username",
        text = "",
        onTextChange = {},
        hint = "enter text",
        enabled = false
    )
}
