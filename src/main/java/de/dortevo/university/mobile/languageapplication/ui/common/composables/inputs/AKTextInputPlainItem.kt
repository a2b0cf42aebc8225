package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AKTextInputPlainItem() {
    // A plain (non-password) input, as AKTextInputEmptyItem; passwords use AKPasswordInput.
    AKTextInput(
        label = "username",
        text = "",
        onTextChange = {},
        hint = "enter text"
    )
}
