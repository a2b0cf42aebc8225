/*
 * Bundles a table row's name, score and separator views with a mutable shown flag.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

import android.view.View
import android.widget.TextView

data class TableViewHolder(
    val nameView: TextView,
    val scoreView: TextView,
    val separator: View,
    var isShown: Boolean = true
)
