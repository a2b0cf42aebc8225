/*
 * Tutorial item that pairs a raw GIF resource with string resource IDs for its title and
 * description.
 */
package de.dortevo.university.mobile.languageapplication.ui.tutorial

import androidx.annotation.RawRes
import androidx.annotation.StringRes

data class GifData(
    @RawRes val gifResource: Int,
    @StringRes val title: Int,
    @StringRes val description: Int
) : DisplayableData
