/*
 * Holds one user row's name, color and creation date for display.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherimportbatches.list

import java.util.Date

data class ImportUser(val name: String, val color: Int, val createdAt: Date)
