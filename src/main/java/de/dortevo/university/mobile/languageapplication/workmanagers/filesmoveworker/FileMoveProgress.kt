/*
 * A snapshot of a move job: files moved so far, the total count and the WorkManager state.
 */
package de.dortevo.university.mobile.languageapplication.workmanagers.filesmoveworker

import androidx.work.WorkInfo

data class FileMoveProgress(
    val progress: Int,
    val total: Int,
    val state: WorkInfo.State,
)
