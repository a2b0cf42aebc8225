/*
 * Renders AKTextInput with fixed typed text; its onTextChange does nothing, so typing never
 * changes the shown value.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AKTextInputTypedItem() {
    AKTextInput(
        label = "username",
        text = "something typed",
        onTextChange = {},
        hint = "enter text"
    )
}
