package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AKTextInputTrailingIconItem() {
    // The trailing slot gets the arrow icon from AKTextInputArrowDownIcon; other inputs match
    // AKTextInputEmptyItem.
    AKTextInput(
        label = "username",
        text = "",
        onTextChange = {},
        hint = "enter text",
        trailingIcon = { AKTextInputArrowDownIcon() }
    )
}
