/*
 * Sealed marker type with no members; its implementers must share this package and module.
 */
package de.dortevo.university.mobile.languageapplication.ui.content.list

sealed interface SubItem
