/*
 * Bundles an optional subject, an optional chapter and an optional parent subject into one
 * downloads list value.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads.list

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import de.dortevo.university.mobile.languageapplication.data.entity.Subject

data class DownloadsType(
    val subject: Subject?,
    val chapter: Chapter?,
    val parentSubject: Subject?
)
