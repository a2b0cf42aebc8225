package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AKTextInputLambda8() {
    // The trailing slot gets the arrow icon from AKTextInputLambda7; other inputs match
    // AKTextInputLambda1.
    AKTextInput(
        label = "username",
        text = "",
        onTextChange = {},
        hint = "enter text",
        trailingIcon = { AKTextInputLambda7() }
    )
}
