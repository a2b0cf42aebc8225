/*
 * Wraps the type key from which the grid builds resource names.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace.grid

data class DownloadableType(val type: String)
