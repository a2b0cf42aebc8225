/*
 * Holds one group row's data; key is matched against the different-groups list.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherimportbatches.list

import java.util.Date

data class ImportGroup(val key: String, val label: String, val color: Int, val icon: String, val createdAt: Date)
