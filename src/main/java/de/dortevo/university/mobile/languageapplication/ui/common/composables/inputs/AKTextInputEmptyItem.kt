/*
 * Renders an unfilled AKTextInput with label and hint, the baseline the disabled, read-only and
 * trailing-icon items each vary.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AKTextInputEmptyItem() {
    AKTextInput(
        label = "username",
        text = "",
        onTextChange = {},
        hint = "enter text"
    )
}
