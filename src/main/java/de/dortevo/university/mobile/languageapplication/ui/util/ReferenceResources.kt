/*
 * Holds fixed, ordered lists of resource ids, one of avatar drawables and one of raw keyboard
 * layout files, which every instance exposes as properties.
 */
package de.dortevo.university.mobile.languageapplication.ui.util

import androidx.annotation.DrawableRes
import androidx.annotation.RawRes

import de.dortevo.university.mobile.languageapplication.R

class ReferenceResources {
    /**
     * Six avatar drawable ids, at indices 0 to 5 in the same order as their numbered resource
     * names.
     */
    @DrawableRes
    val images: List<Int> = listOf(
        R.drawable.ic_release_avatars_0,
        R.drawable.ic_release_avatars_1,
        R.drawable.ic_release_avatars_2,
        R.drawable.ic_release_avatars_3,
        R.drawable.ic_release_avatars_4,
        R.drawable.ic_release_avatars_5,
    )

    /**
     * Raw keyboard files: the combined keyboards_all entry comes first, followed by one entry per
     * language code.
     */
    @RawRes
    val keyboards: List<Int> = listOf(
        R.raw.keyboards_all,
        R.raw.keyboard_ar,
        R.raw.keyboard_de,
        R.raw.keyboard_el,
        R.raw.keyboard_en,
        R.raw.keyboard_es,
        R.raw.keyboard_es_es,
        R.raw.keyboard_fr,
        R.raw.keyboard_it,
        R.raw.keyboard_pl,
        R.raw.keyboard_pt,
        R.raw.keyboard_pt_pt,
        R.raw.keyboard_ru,
        R.raw.keyboard_sv,
    )
}
