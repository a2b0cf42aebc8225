package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import androidx.compose.ui.tooling.preview.Preview

/**
 * The preview set of the input fields: one preview on a plain background.
 */
@Preview(showBackground = true)
annotation class PreviewSimple
