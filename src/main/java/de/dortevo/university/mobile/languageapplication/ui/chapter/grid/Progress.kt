package de.dortevo.university.mobile.languageapplication.ui.chapter.grid

/**
 * Grid item that carries a single score as a Double.
 */
data class Progress(val score: Double) : DisplayableItem
