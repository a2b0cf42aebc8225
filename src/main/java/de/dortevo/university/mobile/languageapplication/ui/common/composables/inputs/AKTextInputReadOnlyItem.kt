package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AKTextInputReadOnlyItem() {
    // Differs from AKTextInputEmptyItem only by readOnly, isolating the read-only state.
    AKTextInput(
        label = "username",
        text = "",
        onTextChange = {},
        hint = "enter text",
        readOnly = true
    )
}
