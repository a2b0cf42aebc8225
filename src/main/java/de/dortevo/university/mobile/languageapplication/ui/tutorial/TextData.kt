/*
 * Tutorial item with only a title and a description string resource.
 */
package de.dortevo.university.mobile.languageapplication.ui.tutorial

import androidx.annotation.StringRes

data class TextData(
    @StringRes val title: Int,
    @StringRes val description: Int
) : DisplayableData
