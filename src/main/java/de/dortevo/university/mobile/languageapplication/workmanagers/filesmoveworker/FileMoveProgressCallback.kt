/*
 * Receives each progress snapshot built from the move job's work info.
 */
package de.dortevo.university.mobile.languageapplication.workmanagers.filesmoveworker

interface FileMoveProgressCallback {

    fun onProgressUpdate(progress: FileMoveProgress)
}
