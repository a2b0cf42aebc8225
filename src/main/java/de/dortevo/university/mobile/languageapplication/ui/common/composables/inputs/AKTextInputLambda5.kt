package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AKTextInputLambda5() {
    // isPassword is passed explicitly as false; otherwise matches AKTextInputLambda1.
    AKTextInput(
        label = "username",
        value = "",
        onValueChanged = {},
        hint = "enter text",
        isPassword = false
    )
}
