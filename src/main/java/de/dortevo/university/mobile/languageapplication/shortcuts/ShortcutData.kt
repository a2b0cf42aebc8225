/*
 * Holds the labels, icon and rank that ShortcutCreator builds before pushing a shortcut.
 */
package de.dortevo.university.mobile.languageapplication.shortcuts

import androidx.core.graphics.drawable.IconCompat

internal data class ShortcutData(
    val shortLabel: String,
    val longLabel: String,
    val icon: IconCompat,
    val rank: Int
)
