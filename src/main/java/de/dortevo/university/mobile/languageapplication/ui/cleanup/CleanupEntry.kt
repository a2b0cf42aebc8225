/*
 * Holds one cleanup row's display text, its ARGB icon tint and the summary item it shows.
 */
package de.dortevo.university.mobile.languageapplication.ui.cleanup

import androidx.annotation.ColorInt

import de.dortevo.university.mobile.languageapplication.data.entity.CleanupSummaryItem

data class CleanupEntry(val title: String, val size: String, @ColorInt val color: Int, val item: CleanupSummaryItem)
