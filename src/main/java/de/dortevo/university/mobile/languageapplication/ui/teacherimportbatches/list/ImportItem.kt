/*
 * Holds an optional group and user; a set group takes precedence over the user.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherimportbatches.list

data class ImportItem(val group: ImportGroup?, val user: ImportUser?)
